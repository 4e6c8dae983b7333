/*
 * Escapes text that is put into HTML built on the server, so user content cannot inject markup.
 */
package com.calvitra.security;

import org.springframework.web.util.HtmlUtils;

public final class XSS {

    private XSS() {
    }

    /** HTML-escapes the text (&lt; &gt; &amp; &quot; &#39;); null becomes an empty string. */
    public static String escapeHtml(String text) {
        return text == null ? "" : HtmlUtils.htmlEscape(text);
    }
}
