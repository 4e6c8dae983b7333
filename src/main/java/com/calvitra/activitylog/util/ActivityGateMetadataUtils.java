/*
 * Builds the gate metadata of a kanban move so that, with the description, it stays within the
 * 5000-character activity metadata limit. responseCount counts every response given, so a reader
 * can tell how many were left out; gates that do not fit are dropped whole (a gate with too many
 * responses keeps the responses that fit).
 */
package com.calvitra.activitylog.util;

import com.calvitra.activitylog.dto.ActivityChangeMetadata;
import com.calvitra.activitylog.dto.ActivityGateMetadata;

import java.util.List;
import java.util.UUID;

public final class ActivityGateMetadataUtils {

    private ActivityGateMetadataUtils() {
    }

    public static ActivityGateMetadata of(String description, String name, UUID moveGroupId,
                                          List<ActivityGateMetadata.Gate> gates) {
        int responseCount = gates.stream().mapToInt(gate -> gate.responses() == null ? 0 : gate.responses().size()).sum();
        int budget = Math.max(0, ActivityChangeMetadata.MAX_TOTAL_LENGTH - (description == null ? 0 : description.length()));
        int fixedOverhead = ActivityMetadataBudget.serializedLength(new ActivityGateMetadata(
                name, ActivityGateMetadata.SCHEMA_VERSION, moveGroupId, responseCount, false, List.of()));
        ActivityMetadataBudget.Fitted<ActivityGateMetadata.Gate> fitted = ActivityMetadataBudget.fit(
                budget - fixedOverhead, gates, ActivityMetadataBudget::serializedLength,
                ActivityGateMetadataUtils::shrinkToFit);
        return new ActivityGateMetadata(name, ActivityGateMetadata.SCHEMA_VERSION, moveGroupId, responseCount,
                fitted.truncated(), fitted.kept());
    }

    /** Keeps the gate's leading responses that fit, or null when not even the bare gate fits. */
    private static ActivityGateMetadata.Gate shrinkToFit(ActivityGateMetadata.Gate gate, int itemBudget) {
        if (itemBudget <= 0 || gate.responses() == null || gate.responses().isEmpty()) {
            return null;
        }
        ActivityGateMetadata.Gate bare = new ActivityGateMetadata.Gate(
                gate.fromStage(), gate.toStage(), gate.outcome(), gate.skipNote(), List.of());
        int bareLength = ActivityMetadataBudget.serializedLength(bare);
        if (bareLength > itemBudget) {
            return null;
        }
        List<ActivityGateMetadata.Response> responses = ActivityMetadataBudget.fit(
                itemBudget - bareLength, gate.responses(), ActivityMetadataBudget::serializedLength,
                (response, left) -> null).kept();
        return new ActivityGateMetadata.Gate(gate.fromStage(), gate.toStage(), gate.outcome(), gate.skipNote(),
                responses);
    }
}
