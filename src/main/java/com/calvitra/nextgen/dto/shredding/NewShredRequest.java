/*
 * Immutable record that bundles entity, document, dictionary and template ids with a shred name
 * and an IntercomEvents value for a new shred request.
 */
package com.calvitra.nextgen.dto.shredding;

import com.calvitra.intercom.enums.IntercomEvents;

public record NewShredRequest(
        Integer entityId,
        Integer nextgenDocumentId,
        Integer dictionaryId,
        Integer templateId,
        String shredName,
        IntercomEvents intercomEvent) {
}
