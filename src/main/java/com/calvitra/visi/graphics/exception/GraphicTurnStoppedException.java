/*
 * Unchecked signal that a graphic turn stopped early, tagged with the reason. The two factories
 * give the two reasons. The reason is kept both in the accessor and in the message, for example
 * "The graphic turn stopped: DEADLINE".
 */
package com.calvitra.visi.graphics.exception;

/**
 * A graphic turn stopped before it could finish: it was {@link Reason#CANCELLED cancelled}, or its
 * {@link Reason#DEADLINE deadline} ran out.
 */
public class GraphicTurnStoppedException extends RuntimeException {

    public enum Reason { CANCELLED, DEADLINE }

    private final Reason reason;

    public GraphicTurnStoppedException(Reason reason) {
        super("The graphic turn stopped: " + reason);
        this.reason = reason;
    }

    /** The turn ran past its deadline. */
    public static GraphicTurnStoppedException deadline() { return new GraphicTurnStoppedException(Reason.DEADLINE); }

    /** The turn was cancelled. */
    public static GraphicTurnStoppedException cancelled() { return new GraphicTurnStoppedException(Reason.CANCELLED); }

    public Reason reason() { return reason; }
}
