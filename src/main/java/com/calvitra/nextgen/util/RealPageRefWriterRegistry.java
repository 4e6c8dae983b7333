/*
 * Builds a single docx4j HTML writer registry that uses the stock table, symbol, break, bookmark
 * and hyperlink writers and a simple-field writer with its own PAGEREF handler. The handler keeps
 * a PAGEREF field's cached result whenever it holds text, and renders page 1 in the current
 * section's number format only when no cached text exists. VisitorHtmlExporter passes INSTANCE to
 * its superclass, so every export through that exporter shares this registry.
 */
package com.calvitra.nextgen.util;

import javax.xml.transform.TransformerException;

import org.docx4j.convert.out.common.AbstractWmlConversionContext;
import org.docx4j.convert.out.common.AbstractWriterRegistry;
import org.docx4j.convert.out.common.writer.AbstractHyperlinkWriterModel;
import org.docx4j.convert.out.common.writer.AbstractPagerefHandler;
import org.docx4j.convert.out.common.writer.HyperlinkUtil;
import org.docx4j.convert.out.html.BookmarkStartWriter;
import org.docx4j.convert.out.html.BrWriter;
import org.docx4j.convert.out.html.FldSimpleWriter;
import org.docx4j.convert.out.html.HyperlinkWriter;
import org.docx4j.convert.out.html.SymbolWriter;
import org.docx4j.convert.out.html.TableWriter;
import org.docx4j.model.fields.FldSimpleModel;
import org.docx4j.model.fields.FormattingSwitchHelper;
import org.docx4j.utils.FoNumberFormatUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * HTML writer registry using docx4j's table, symbol, break, bookmark and hyperlink
 * writers, with a simple-field writer whose PAGEREF handler is replaced.
 */
final class RealPageRefWriterRegistry {

    /**
     * The base registry calls registerDefaultWriterInstances to fill itself, so this set of six
     * writers is the full set of special-cased elements for HTML output.
     */
    static final AbstractWriterRegistry INSTANCE = new AbstractWriterRegistry() {
        protected void registerDefaultWriterInstances() {
            registerWriter(new TableWriter());
            registerWriter(new SymbolWriter());
            registerWriter(new BrWriter());
            // Takes the place of the stock FldSimpleWriter, so simple fields reach the PAGEREF
            // handler below.
            registerWriter(new RealPageRefFldSimpleWriter());
            registerWriter(new BookmarkStartWriter());
            registerWriter(new HyperlinkWriter());
        }
    };

    private RealPageRefWriterRegistry() {
        throw new IllegalStateException("Utility class");
    }

    private static class RealPageRefFldSimpleWriter extends FldSimpleWriter {
        @Override
        protected void registerHandlers() {
            super.registerHandlers();
            // Runs after the inherited registrations, so this handler is added last and takes the
            // place of the default PAGEREF handler, as the class comment describes.
            registerHandler(new RealPageRefHandler());
        }
    }

    /**
     * Keeps the field's cached result when it contains text (wrapped in a hyperlink for
     * the {@code \h} switch); otherwise emits a bare {@code <span>} holding page 1 in the
     * current section's number format.
     */
    private static class RealPageRefHandler extends AbstractPagerefHandler {

        RealPageRefHandler() {
            super(1);
        }

        @Override
        public Node toNode(AbstractWmlConversionContext context, FldSimpleModel instruction, Document doc) throws TransformerException {
            Node cachedResult = instruction.getContent();
            // Both a null cached result and one without any text node go to the base handler,
            // which produces the page-number span from createPageref.
            if (cachedResult == null || findTextNode(cachedResult) == null) {
                return super.toNode(context, instruction, doc);
            }
            Node content = cachedResult;
            // With the \h switch the cached nodes become the content of a hyperlink built from the
            // field instruction. Without it they are returned unchanged.
            if (instruction.getFldParameters().contains("\\h")) {
                AbstractHyperlinkWriterModel hyperlinkModel = new AbstractHyperlinkWriterModel();
                hyperlinkModel.build(context, instruction, content);
                content = HyperlinkUtil.toNode(outputType, context, hyperlinkModel, content, doc);
            }
            return content;
        }

        protected Node createPageref(AbstractWmlConversionContext context, Document doc, String bookmark) {
            Element ret = doc.createElement("span");
            // The format comes from the current section's page-number settings. For example, a
            // lower-roman setting would make page 1 render as "i" rather than "1".
            String format = FormattingSwitchHelper.getFoPageNumberFormat(context.getSections().getCurrentSection()
                    .getPageNumberInformation().getPageFormat());
            ret.appendChild(doc.createTextNode(FoNumberFormatUtil.format(1, format)));
            return ret;
        }
    }
}
