/*
 * Lets AspectJ around advice proceed into the original checkSharepointAuthorization body by
 * calling run.
 */
package com.calvitra.collection.controller;

import jakarta.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SharepointCloudController$AjcClosure9 extends AroundClosure {
    public SharepointCloudController$AjcClosure9(Object[] state) {
        super(state);
    }

    public Object run(Object[] args) {
        Object[] closureState = this.state;
        // Only the captured state feeds the call: controller, servlet request, then join point, in
        // that slot order.
        return SharepointCloudController.checkSharepointAuthorization_aroundBody8((SharepointCloudController)closureState[0], (HttpServletRequest)closureState[1], (JoinPoint)closureState[2]);
    }
}
