/*
 * Anchor strings for compare result rows: "<sheetName>#<rawStartIndex>" (parsed back on the last
 * "#", so a sheet name may contain one).
 */
package com.calvitra.comment.anchor;

public final class CompareAnchors {

    private CompareAnchors() {
        throw new IllegalStateException("Utility class");
    }

    public static String result(String sheetName, int rawStartIndex) {
        return sheetName + "#" + rawStartIndex;
    }
}
