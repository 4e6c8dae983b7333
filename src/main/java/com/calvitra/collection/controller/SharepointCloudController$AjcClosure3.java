/*
 * Lets AspectJ around advice proceed into the original updateSharepointSettings body by calling
 * run.
 */
package com.calvitra.collection.controller;

import com.calvitra.collection.domain.SharepointSettings;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SharepointCloudController$AjcClosure3 extends AroundClosure {
    public SharepointCloudController$AjcClosure3(Object[] state) {
        super(state);
    }

    public Object run(Object[] args) {
        Object[] closureState = this.state;
        // Only captured state is read, not args: slot 0 is the controller, slot 1 the settings and
        // slot 2 the join point, and any other order fails the casts.
        return SharepointCloudController.updateSharepointSettings_aroundBody2((SharepointCloudController)closureState[0], (SharepointSettings)closureState[1], (JoinPoint)closureState[2]);
    }
}
