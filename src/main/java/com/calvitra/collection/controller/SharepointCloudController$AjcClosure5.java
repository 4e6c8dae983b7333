/*
 * Lets AspectJ around advice proceed into the original testSharepointSettings body, which receives
 * the servlet request and the settings, by calling run.
 */
package com.calvitra.collection.controller;

import com.calvitra.collection.domain.SharepointSettings;

import jakarta.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SharepointCloudController$AjcClosure5 extends AroundClosure {
    public SharepointCloudController$AjcClosure5(Object[] state) {
        super(state);
    }

    public Object run(Object[] args) {
        Object[] closureState = this.state;
        // The state order is fixed as controller, request, settings, join point; a mismatch throws
        // ClassCastException.
        return SharepointCloudController.testSharepointSettings_aroundBody4((SharepointCloudController)closureState[0], (HttpServletRequest)closureState[1], (SharepointSettings)closureState[2], (JoinPoint)closureState[3]);
    }
}
