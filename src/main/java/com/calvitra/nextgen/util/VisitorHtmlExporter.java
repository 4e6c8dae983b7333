/*
 * A single shared docx4j HTML exporter that uses a default visitor delegate together with the
 * registry from RealPageRefWriterRegistry, so PAGEREF fields get that registry's handling.
 */
package com.calvitra.nextgen.util;

import org.docx4j.convert.out.html.AbstractHTMLExporter3;
import org.docx4j.convert.out.html.HTMLExporterVisitorDelegate;

final class VisitorHtmlExporter extends AbstractHTMLExporter3 {

    static final VisitorHtmlExporter INSTANCE = new VisitorHtmlExporter();

    private VisitorHtmlExporter() {
        super(new HTMLExporterVisitorDelegate() {}, RealPageRefWriterRegistry.INSTANCE);
    }
}
