/*
 * Renders an HTML page (the dashboard exports) to PDF. The HTML is parsed leniently with jsoup
 * and handed to the openhtmltopdf renderer as a DOM, so pages need not be strict XHTML.
 */
package com.calvitra.common.util;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.springframework.stereotype.Component;

@Component
public class HtmlToPdfConverter {

    public byte[] convert(String html) throws IOException {
        org.w3c.dom.Document document = W3CDom.convert(Jsoup.parse(html));
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFastMode();
            builder.withW3cDocument(document, null);
            builder.toStream(out);
            builder.run();
            return out.toByteArray();
        }
    }
}
