/*
 * Builds the public notice page link on PIEE from a notice id and a SAM notice type, translating
 * the type through a fixed table and percent-encoding the id.
 */
package com.calvitra.nextgen.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Builds links to public notice pages on PIEE. SAM's notice type names differ from PIEE's, so the
 * mapping is explicit.
 */
public final class PieeLinks {

    /**
     * Two placeholders: the encoded notice id first, then the PIEE type from the table, which is
     * inserted without encoding.
     */
    private static final String PUBLIC_NOTICE_URL = "https://piee.eb.mil/sol/xhtml/unauth/search/oppMgmtLink.xhtml?noticeId=%s&noticeType=%s";

    /** SAM's notice types against PIEE's. Unknown types return null rather than guessing. */
    private static final Map<String, String> PIEE_NOTICE_TYPE_BY_SAM_TYPE = Map.of(
            "Solicitation", "SolicitationNotice",
            "Combined Synopsis/Solicitation", "CombinedSynopsisSolicitation",
            "Presolicitation", "Presolicitation",
            "Sources Sought", "SourcesSought",
            "Special Notice", "SpecialNotice");

    private PieeLinks() {
    }

    /**
     * The public PIEE page for a notice, or null when it has no id or no type that PIEE recognises.
     * Null suppresses the link rather than producing one pointed at the wrong notice.
     */
    public static String publicNoticeUrl(String pieeNoticeId, String samNoticeType) {
        if (pieeNoticeId == null || pieeNoticeId.isBlank() || samNoticeType == null)
            return null;
        // The lookup is exact and case-sensitive, so "solicitation" in lower case, or any type
        // outside the five listed, yields null.
        var pieeType = PIEE_NOTICE_TYPE_BY_SAM_TYPE.get(samNoticeType);
        if (pieeType == null) {
            return null;
        }
        // URLEncoder applies form encoding, so a space in the id becomes a plus sign.
        return PUBLIC_NOTICE_URL.formatted(URLEncoder.encode(pieeNoticeId, StandardCharsets.UTF_8), pieeType);
    }
}
