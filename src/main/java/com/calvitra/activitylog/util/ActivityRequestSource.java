/*
 * Decides whether an activity came from the web app or the add-in. The request attribute is
 * checked first, and the authenticated add-in token's client origin is checked second. current
 * reads only the request attribute, while caller combines it with the token origin from the
 * security context.
 */
package com.calvitra.activitylog.util;

import com.calvitra.activitylog.enums.ActivitySourceType;
import com.calvitra.addinauth.enums.ClientOrigin;
import com.calvitra.addinauth.security.AddinTokenAuthentication;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Resolves the transport caller (web vs. add-in) for activity and usage events.
 * Uses the source stored on the open request when present; otherwise derives from add-in token origin.
 */
public final class ActivityRequestSource {

    /** Request attribute holding the transport caller (web vs. add-in). */
    public static final String REQUEST_SOURCE_ATTRIBUTE = "activity.request.source";

    private ActivityRequestSource() { }

    public static ActivitySourceType current() {
        // No bound request attributes, as on a thread outside a web request, means the default is
        // WEB_APP.
        RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
        if (attrs == null) {
            return ActivitySourceType.WEB_APP;
        }
        Object value = attrs.getAttribute(REQUEST_SOURCE_ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
        // A missing attribute, or one that is not an ActivitySourceType, also falls back to
        // WEB_APP.
        return value instanceof ActivitySourceType source ? source : ActivitySourceType.WEB_APP;
    }

    /**
     * Caller for entity activity.
     * A non-web source on the open request wins; otherwise {@link ClientOrigin} selects the caller.
     */
    public static ActivitySourceType caller() {
        // Only add-in token authentications carry a client origin; any other authentication, or
        // none, is treated as WEB.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        ClientOrigin origin = auth instanceof AddinTokenAuthentication addin
                ? addin.getClientOrigin()
                : ClientOrigin.WEB;
        return caller(origin);
    }

    public static ActivitySourceType caller(ClientOrigin clientOrigin) {
        ActivitySourceType requestSource = current();
        // Because WEB_APP is also the default for an absent attribute, only a non-web stored
        // source can override; otherwise the origin decides.
        if (requestSource != ActivitySourceType.WEB_APP) {
            return requestSource;
        }
        // Only WORD_ADDIN maps to ADD_IN, and every other origin counts as the web app.
        return clientOrigin == ClientOrigin.WORD_ADDIN
                ? ActivitySourceType.ADD_IN
                : ActivitySourceType.WEB_APP;
    }

}
