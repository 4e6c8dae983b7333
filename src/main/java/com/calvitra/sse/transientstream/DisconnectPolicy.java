/*
 * Read by sessions: CONTINUE_PRODUCER detaches a dropped session, while CANCEL_PRODUCER fails it.
 */
package com.calvitra.sse.transientstream;

/**
 * What happens to a session's producer when the client connection drops.
 */
public enum DisconnectPolicy {
    CANCEL_PRODUCER,
    CONTINUE_PRODUCER
}
