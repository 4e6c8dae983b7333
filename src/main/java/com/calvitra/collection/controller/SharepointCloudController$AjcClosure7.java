/*
 * Lets AspectJ around advice proceed into the original removeSessionAuthAfterTest body by calling
 * run.
 */
package com.calvitra.collection.controller;

import jakarta.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SharepointCloudController$AjcClosure7 extends AroundClosure {
    public SharepointCloudController$AjcClosure7(Object[] state) {
        super(state);
    }

    public Object run(Object[] args) {
        Object[] closureState = this.state;
        // The args parameter is unused; slots 0 to 2 must hold the controller, the servlet request
        // and the join point.
        return SharepointCloudController.removeSessionAuthAfterTest_aroundBody6((SharepointCloudController)closureState[0], (HttpServletRequest)closureState[1], (JoinPoint)closureState[2]);
    }
}
