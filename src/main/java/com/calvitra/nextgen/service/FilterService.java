/*
 * Creates, reads, lists, updates and deletes saved search filters, and records create, update and
 * delete in the activity log. Create and update validate the filter first. The name is required on
 * create, may be left out but not blank on update, and an optional source must name an
 * EntitySource constant. Each change is written through the repository and then logged with the
 * current context's user and workspace, the filter id, and metadata holding the name and, when
 * present, the source. Deletion reads the filter before removing it so that the log entry can
 * still carry its name.
 */
package com.calvitra.nextgen.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.activitylog.util.ActivityLogLookupUtils;
import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.entity.Context;
import com.calvitra.nextgen.dto.Filter;
import com.calvitra.nextgen.repository.FilterRepository;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class FilterService {

    /**
     * These are the metadata keys written into each activity entry.
     */
    private static final String METADATA_NAME_KEY = "name";
    private static final String METADATA_SOURCE_KEY = "source";

    private final FilterRepository filterRepository;
    private final ContextManagerService contextManagerService;
    private final ActivityLogService activityLogService;

    /**
     * This method has no transaction of its own. The activity is recorded only after the insert
     * returns an id.
     */
    public int createFilter(Filter f) throws SQLException {
        validateForCreate(f);
        int id = filterRepository.createFilter(f);
        recordActivity(ActionType.CREATE, id, f.getName(), f.getSource());
        return id;
    }

    public Filter getFilter(Integer id) throws SQLException {
        Objects.requireNonNull(id, "id must not be null");
        return filterRepository.getFilter(id);
    }

    @Transactional(readOnly = true)
    public List<Filter> getFilters(Boolean simpleOnly, String category, String name, Boolean allFilters) {
        // A null simpleOnly is treated as false, while allFilters is passed through unchanged and
        // may be null.
        return filterRepository.getFilters(Boolean.TRUE.equals(simpleOnly), category, name, allFilters);
    }

    /**
     * Rolls back on any exception, including a failure while recording the activity.
     */
    @Transactional(rollbackFor = Exception.class)
    public Filter updateFilter(Filter filter) throws SQLException {
        validateForUpdate(filter);
        Filter updated = filterRepository.updateFilter(filter);
        // The activity uses the values returned by the repository rather than the input, which may
        // have a null name.
        recordActivity(ActionType.UPDATE, updated.getId(), updated.getName(), updated.getSource());
        return updated;
    }

    @Transactional(rollbackFor = SQLException.class)
    public void removeFilter(Integer id) throws SQLException {
        Objects.requireNonNull(id, "id must not be null");
        // The filter is read before deletion so that its name and source can still be logged. The
        // result may be null, and the null checks below handle that.
        Filter existing = ActivityLogLookupUtils.fetchQuietly(() -> filterRepository.getFilter(id), log, "filter " + id);
        // A false result is turned into an SQLException, which the rollback rule covers.
        if (!filterRepository.deleteFilter(id)) {
            throw new SQLException("No filter found with id " + id);
        }
        recordActivity(ActionType.DELETE, id,
                existing != null ? existing.getName() : null,
                existing != null ? existing.getSource() : null);
    }

    private void recordActivity(ActionType action, Integer filterId, String name, String source) {
        Context context = contextManagerService.getContext();
        // A HashMap is used because the name can be null, for example when a deleted filter could
        // not be read.
        Map<String, Object> metadata = new HashMap<>();
        metadata.put(METADATA_NAME_KEY, name);
        if (source != null) {
            // The source key is added only when there is a source, so its absence means none.
            metadata.put(METADATA_SOURCE_KEY, source);
        }
        activityLogService.record(ActivityEvent.builder()
                .actor(context.getUsername())
                .workspace(context.getWorkspaceId())
                .area(Area.BD_CAPTURE)
                .subArea(SubArea.SAVED_SEARCHES)
                .action(action)
                .description(savedSearchDescription(action, name))
                // No entity type names a saved search, so the filter id is kept without one rather
                // than under a type that would tie the entry to an unrelated record with that id.
                .entity(null, filterId)
                .metadata(metadata)
                .build());
    }

    private String savedSearchDescription(ActionType action, String name) {
        // With no name there is no description, so deletes of filters that could not be read are
        // logged without one.
        if (name == null) return null;

        ActivityEventDescription description = switch (action) {
            case CREATE -> ActivityEventDescription.BD_CAPTURE_SAVED_SEARCHES_CREATE;
            case UPDATE -> ActivityEventDescription.BD_CAPTURE_SAVED_SEARCHES_UPDATE;
            case DELETE -> ActivityEventDescription.BD_CAPTURE_SAVED_SEARCHES_DELETE;
            // Any other action type produces no description.
            default -> null;
        };
        // The description template is filled with the filter name via String.format.
        return description == null ? null : String.format(description.description(), name);
    }

    private void validateForCreate(Filter f) {
        Objects.requireNonNull(f, "filter must not be null");
        // A new filter must not carry an id, because the repository assigns it.
        if (f.getId() != null) throw new IllegalArgumentException("filter id must be null");
        if (isBlank(f.getName())) throw new IllegalArgumentException("filter name must not be blank");
        // The source is optional and is checked only when non-blank.
        if (!isBlank(f.getSource())) validateSource(f.getSource());
    }

    private void validateForUpdate(Filter f) {
        Objects.requireNonNull(f, "filter must not be null");
        Objects.requireNonNull(f.getId(), "filter.id must not be null");
        // On update, a null name is allowed but a blank one is rejected.
        if (f.getName() != null && f.getName().isBlank()) {
            throw new IllegalArgumentException("filter name must not be blank when provided");
        }
        if (!isBlank(f.getSource())) validateSource(f.getSource());
    }

    private void validateSource(String source) {
        if (isBlank(source)) throw new IllegalArgumentException("filter source must not be blank");
        try {
            // Case and surrounding spaces are ignored, for example " ebuy " passes as EBUY. The
            // stored source is not changed by this check.
            EntitySource.valueOf(source.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            // The original exception is replaced by one that lists every allowed source name.
            throw new IllegalArgumentException(
                    "filter source must be one of: " + String.join(", ", getAllowedSources()));
        }
    }

    private boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private List<String> getAllowedSources() {
        return Arrays.stream(EntitySource.values()).map(Enum::name).toList();
    }
}
