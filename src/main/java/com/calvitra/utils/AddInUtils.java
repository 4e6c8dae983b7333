/*
 * Script tags of the page that ends the Office add-in's SSO dialog: one carries the sign-in
 * result as JSON (data, not executed), the other hands it to the add-in through the Office
 * dialog API (Office.context.ui.messageParent) once office.js is ready.
 */
package com.calvitra.utils;

public final class AddInUtils {

    static final String PAYLOAD_ELEMENT_ID = "vt-auth-payload";

    private AddInUtils() {
    }

    /** The JSON inside a non-executable script element; "</" is escaped so it cannot end it. */
    public static String authPayloadScriptTag(String json) {
        return "<script id=\"" + PAYLOAD_ELEMENT_ID + "\" type=\"application/json\">"
                + json.replace("</", "<\\/") + "</script>";
    }

    public static String authBridgeScriptTag() {
        return "<script>"
                + "(function(){"
                + "var payload=document.getElementById('" + PAYLOAD_ELEMENT_ID + "').textContent;"
                + "function send(){try{Office.context.ui.messageParent(payload);}catch(e){}}"
                + "if(window.Office&&Office.onReady){Office.onReady(send);}else{window.addEventListener('load',send);}"
                + "})();"
                + "</script>";
    }
}
