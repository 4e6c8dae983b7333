/*
 * Heartbeat body of an editor tab: the id of the editor instance that is open.
 */
package com.calvitra.nextgen.domain;

import java.util.UUID;

public record EditingPresenceRequest(UUID instanceId) {
}
