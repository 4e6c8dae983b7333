/*
 * Which client a caller uses: the web app (browser session) or the Word add-in (bearer tokens).
 */
package com.calvitra.addinauth.enums;

public enum ClientOrigin {
    WEB,
    WORD_ADDIN
}
