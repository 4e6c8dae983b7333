/*
 * Looks up named HTML entities (the full HTML5 list, which Jsoup carries) and turns them into
 * numeric character references that are valid in XML.
 */
package com.calvitra.nextgen.domain;

import org.jsoup.nodes.Entities;

public final class HtmlEntity {

    private HtmlEntity() {
    }

    /**
     * The numeric reference for the entity name without "&" and ";", for example "boxh" gives
     * "&#9472;"; null when the name is not an HTML entity.
     */
    public static String codeFor(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        String characters = Entities.getByName(name);
        if (characters == null || characters.isEmpty()) {
            return null;
        }
        StringBuilder code = new StringBuilder();
        characters.codePoints().forEach(cp -> code.append("&#").append(cp).append(';'));
        return code.toString();
    }
}
