/*
 * The domain-specific part of a LockService: the two failure messages (each with one %s for the
 * lock holder) and the factory that turns a filled-in message into the domain's exception.
 */
package com.calvitra.nextgen.service.locking;

import com.calvitra.nextgen.exception.LockedException;

import java.util.function.Function;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class LockManager<E extends LockedException> {

    private final String lockFailureMessage;
    private final String unlockFailureMessage;
    private final Function<String, E> exceptionFactory;

    E lockFailure(String holder) {
        return exceptionFactory.apply(String.format(lockFailureMessage, holder));
    }

    E unlockFailure(String holder) {
        return exceptionFactory.apply(String.format(unlockFailureMessage, holder));
    }
}
