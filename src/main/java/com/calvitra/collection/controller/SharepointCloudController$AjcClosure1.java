/*
 * Lets AspectJ around advice proceed into the original getSharepointSettings body by calling run.
 */
package com.calvitra.collection.controller;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SharepointCloudController$AjcClosure1 extends AroundClosure {
    public SharepointCloudController$AjcClosure1(Object[] state) {
        super(state);
    }

    public Object run(Object[] args) {
        Object[] closureState = this.state;
        // The run arguments are ignored; state slot 0 is the controller and slot 1 the join point.
        return SharepointCloudController.getSharepointSettings_aroundBody0((SharepointCloudController)closureState[0], (JoinPoint)closureState[1]);
    }
}
