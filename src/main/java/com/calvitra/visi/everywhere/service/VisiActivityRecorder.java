/*
 * Builds activity-log events from page questions. recordQuestion runs on the visiTaskExecutor pool
 * and calls record. record reads the page's activity target and pulls owner and entity ids from
 * the normalized page params. It then asks the throttle whether this key was already seen within
 * its window, and only after that writes one GENERATE event in the VISI sub-area.
 */
package com.calvitra.visi.everywhere.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.utils.CommonUtils;
import com.calvitra.visi.everywhere.dto.VisiActivityTarget;
import com.calvitra.visi.everywhere.dto.VisiPageContext;
import com.calvitra.visi.everywhere.dto.VisiPageDefinition;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Turns a Visi Everywhere question into a best-effort activity-log entry. Any fault while recording is
 * caught and logged as a warning, so it never reaches the caller.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VisiActivityRecorder {

	private static final String KEY_SEPARATOR = "|";

	private final ActivityLogService activityLogService;
	private final VisiActivityThrottle throttle;

	/**
	 * Records the question asynchronously; a failure costs only this one activity event.
	 */
	@Async("visiTaskExecutor")
	public void recordQuestion(final String username, final Integer workspaceId, final VisiPageDefinition definition, final VisiPageContext context) {
		try {
			record(username, workspaceId, definition, context);
		} catch (Exception e) {
			log.warn("Failed to record Visi Everywhere activity on page {}: {}",
				definition == null ? null : definition.pageId(), CommonUtils.getStackTrace(e));
		}
	}

	private void record(final String username, final Integer workspaceId, final VisiPageDefinition definition, final VisiPageContext context) {
		// Without a definition, an activity target or a workspace, nothing is recorded and the
		// throttle is not touched.
		if (definition == null) return;
		final VisiActivityTarget target = definition.activityTarget();
		if (target == null || workspaceId == null) return;
		// A missing context is read as an empty param map, so the target never receives null.
		final Map<String, String> params = context == null ? Map.of() : context.normalized().params();
		final Area area = target.area(params);
		if (area == null) {
			// No recognised owner type: warn rather than drop the event silently.
			log.warn("Visi Everywhere page {} recognises no owner type in '{}', so the question is recorded nowhere",
				definition.pageId(), target.ownerTypeParam());
			return;
		}
		// The owner type may be null even when the area is not; in that case the owner is left off
		// the event below.
		final ActivityEntityType ownerType = target.ownerType(params);
		final String entityId = idFrom(target.entityIdParam(), params);
		final String ownerId = idFrom(target.ownerIdParam(), params);
		// The throttle is asked only after the area has resolved, so pages with no recognised
		// owner type never take up a throttle slot.
		if (!throttle.shouldRecord(throttleKey(username, workspaceId, definition, ownerId, entityId))) {
			return;
		}
		final ActivityEvent.Builder event = ActivityEvent.builder()
			.actor(username)
			.workspace(workspaceId)
			.area(area)
			.subArea(SubArea.VISI)
			.action(ActionType.GENERATE)
			.description(ActivityEventDescription.VISI_EVERYWHERE_GENERATE.format(definition.title()));
		// The entity and owner are attached only when their id params are present and non-blank,
		// and the owner also needs a resolved owner type.
		if (entityId != null) {
			event.entity(target.entityType(), entityId);
		}
		if (ownerId != null && ownerType != null) {
			event.owner(ownerType, ownerId);
		}
		activityLogService.record(event.build());
	}

	/** Reads an id param as an opaque string; blank or missing values become {@code null}. */
	private static String idFrom(final String paramName, final Map<String, String> params) {
		// For example, "  42 " becomes "42" and "   " becomes null; a target that names no param
		// also gives null.
		return paramName == null ? null : StringUtils.trimToNull(params.get(paramName));
	}

	/**
	 * A page without an owner fact still gets a per-user key, so its questions remain throttled.
	 */
	private static String throttleKey(final String username, final Integer workspaceId, final VisiPageDefinition definition,
		final String ownerId, final String entityId) {
		// Null ids are concatenated as the text "null": workspace 7, user u, page p and no ids
		// give "7|u|p|null|null".
		return workspaceId + KEY_SEPARATOR + username + KEY_SEPARATOR + definition.pageId() + KEY_SEPARATOR + ownerId + KEY_SEPARATOR + entityId;
	}

}
