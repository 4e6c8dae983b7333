/*
 * Performs style guide writes (create, save, set default) and logs term list replacements, and
 * each write returns fresh details read back through StyleGuideService. A save follows a fixed
 * order: resolve the id, require the caller's lock, validate, snapshot the guide, write only the
 * fields, checks and thresholds that differ, read the guide again, and diff the two snapshots into
 * Activity Log events. Database unique violations from insert, update and setDefault become
 * StyleGuideValidationException with a code that fits each case, while other data access errors
 * propagate. Events are gathered during the transaction and handed to AfterCommit, so nothing is
 * logged for rolled-back work.
 */
package com.calvitra.styleguide.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.enums.WorkspaceProperties;
import com.calvitra.notification.fanout.AfterCommit;
import com.calvitra.settings.dto.ReadabilityThresholdSettings;
import com.calvitra.styleguide.dto.IdentifiedStyleGuideSummary;
import com.calvitra.styleguide.dto.ProofingCheckSetting;
import com.calvitra.styleguide.dto.StyleGuideDetails;
import com.calvitra.styleguide.dto.StyleGuideKey;
import com.calvitra.styleguide.dto.StyleGuideListUsage;
import com.calvitra.styleguide.dto.StyleGuideSummary;
import com.calvitra.styleguide.dto.StyleGuideUpdate;
import com.calvitra.styleguide.dto.StyleGuideUpdateRequest;
import com.calvitra.styleguide.dto.TermListGuideRef;
import com.calvitra.styleguide.enums.StyleGuideListType;
import com.calvitra.styleguide.exception.StyleGuideErrorCode;
import com.calvitra.styleguide.exception.StyleGuideNotFoundException;
import com.calvitra.styleguide.exception.StyleGuideValidationException;
import com.calvitra.styleguide.repository.ProofingCheckOverrideRepository;
import com.calvitra.styleguide.repository.StyleGuideRepository;
import com.calvitra.styleguide.repository.StyleGuideThresholdRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.jooq.exception.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Writes for style guides other than locking and deleting one — those live in
 * {@link StyleGuideLockService} and {@link StyleGuideDeleteService}:
 * <ul>
 *   <li>{@link #createStyleGuide} creates a new guide.</li>
 *   <li>{@link #saveStyleGuide} saves name, description, language, checks and
 *       thresholds of a guide the caller has locked.</li>
 *   <li>{@link #setDefaultStyleGuide} makes one guide the workspace default.</li>
 *   <li>{@link #recordListReplaced} logs a list replaced in the guides using it.</li>
 * </ul>
 *
 * <p>Activity Log events are recorded only after the transaction commits.
 */
@Service
@AllArgsConstructor
public class StyleGuideEditService {

  /**
   * SQLSTATE compared with DataAccessException.sqlState() to tell a unique constraint breach apart
   * from other database failures.
   */
  private static final String POSTGRES_UNIQUE_VIOLATION = "23505";
  /**
   * Action words placed before a quoted list name in list change parameters, giving for example
   * added 'Terms'.
   */
  private static final String LIST_ADDED = "added";
  private static final String LIST_REMOVED = "removed";

  private final StyleGuideRepository styleGuideRepository;
  private final StyleGuideThresholdRepository styleGuideThresholdRepository;
  private final ProofingCheckOverrideRepository proofingCheckOverrideRepository;
  private final StyleGuideUpdateValidator styleGuideUpdateValidator;
  private final StyleGuideService styleGuideService;
  private final ActivityLogService activityLogService;

  /**
   * Creates a new style guide in one transaction, together with any checks turned
   * off and the requested thresholds, and returns the new guide's details.
   *
   * <p>A duplicate name is reported as a validation error.
   */
  @Transactional(rollbackFor = Exception.class)
  public StyleGuideDetails createStyleGuide(int workspaceId, StyleGuideUpdateRequest request, String username)
    throws StyleGuideNotFoundException, StyleGuideValidationException {

    // Validation runs before any write, so an invalid request touches nothing. The validated name
    // is reused for the event below.
    StyleGuideUpdate update = styleGuideUpdateValidator.validateNew(workspaceId, request);
    StyleGuideKey created = insertStyleGuide(workspaceId, update, username);

    // Only checks set to false get an override row; entries that are true or absent write nothing.
    // This uses the new row's internal id, so it must follow the insert.
    saveDisabledChecks(created.id(), request.getChecks(), username);
    // Every requested threshold is written without comparison, since a new guide has nothing
    // stored to compare against.
    saveThresholds(created.id(), request);

    ActivityEvent createdEvent = activityEvent(workspaceId, username, created.uuid(), ActionType.CREATE,
      ActivityEventDescription.CONFIG_STYLE_GUIDE_CREATE, update.name());
    AfterCommit.run(() -> activityLogService.record(createdEvent));

    // Read again after the writes so that the returned details show checks and thresholds as
    // stored.
    return styleGuideService.getStyleGuide(workspaceId, created.uuid());
  }

  /**
   * Writes every change named in {@code request} and logs one event per thing that
   * actually changed. Refuses to write unless the caller holds the guide's lock.
   */
  @Transactional(rollbackFor = Exception.class)
  public StyleGuideDetails saveStyleGuide(int workspaceId, UUID styleGuideUuid, StyleGuideUpdateRequest request,
    String username) throws StyleGuideNotFoundException, StyleGuideValidationException {

    int styleGuideId = styleGuideRepository.findId(workspaceId, styleGuideUuid)
      .orElseThrow(() -> new StyleGuideNotFoundException(styleGuideUuid));
    // Checked against the internal id. A guide that is unlocked or held by someone else ends in
    // LOCK_NOT_HELD before validation or any write.
    if (!styleGuideRepository.isLockedBy(styleGuideId, username)) {
      throw new StyleGuideValidationException(StyleGuideErrorCode.LOCK_NOT_HELD);
    }

    StyleGuideUpdate update = styleGuideUpdateValidator.validate(workspaceId, styleGuideId, request);
    // Snapshot taken before any write. It is used both to skip unchanged checks and thresholds and
    // as the before side of the event diff.
    StyleGuideDetails before = styleGuideService.getStyleGuide(workspaceId, styleGuideUuid);

    updateStyleGuide(styleGuideId, update, username);
    saveChangedChecks(styleGuideId, before.getChecks(), request.getChecks(), username);
    // Thresholds are compared as maps from property key to string value, so only keys whose text
    // differs are rewritten. A key stored before but absent from the request is left unchanged.
    saveChangedThresholds(styleGuideId, thresholdsOf(before),
      ReadabilityThresholdSettings.mapReadabilityThresholdSettingsToProperties(request.getThresholds()));

    // Events come from two full reads rather than from the request, so a field sent with its
    // current value produces no event. Example: renaming 'A' to 'A' logs nothing.
    StyleGuideDetails after = styleGuideService.getStyleGuide(workspaceId, styleGuideUuid);
    List<ActivityEvent> events = describeChanges(workspaceId, username, before, after);
    AfterCommit.run(() -> events.forEach(activityLogService::record));
    return after;
  }

  /**
   * Makes one style guide the workspace's default.
   *
   * <p>All of the workspace's style guide rows are locked first, via
   * {@code StyleGuideRepository.lockWorkspaceGuides}, so concurrent changes to the
   * default are serialised. A unique violation that still occurs is reported as a
   * concurrent change.
   */
  @Transactional(rollbackFor = Exception.class)
  public StyleGuideDetails setDefaultStyleGuide(int workspaceId, UUID styleGuideUuid, String username)
    throws StyleGuideNotFoundException, StyleGuideValidationException {

    // Serialises concurrent default changes and deletions in the workspace. The guide is read only
    // after the lock, so its default flag is current.
    styleGuideRepository.lockWorkspaceGuides(workspaceId);

    IdentifiedStyleGuideSummary guide = styleGuideRepository.findSummary(workspaceId, styleGuideUuid)
      .orElseThrow(() -> new StyleGuideNotFoundException(styleGuideUuid));

    if (guide.summary().isDefaultGuide()) {
      throw new StyleGuideValidationException(StyleGuideErrorCode.ALREADY_DEFAULT);
    }

    // A row count of zero from setDefault is taken to mean the guide has gone and is reported as
    // not found.
    if (makeDefault(workspaceId, guide.id()) == 0) {
      throw new StyleGuideNotFoundException(styleGuideUuid);
    }

    ActivityEvent setDefaultEvent = activityEvent(workspaceId, username, styleGuideUuid, ActionType.UPDATE,
      ActivityEventDescription.CONFIG_STYLE_GUIDE_SET_DEFAULT, guide.summary().getName());
    AfterCommit.run(() -> activityLogService.record(setDefaultEvent));
    return styleGuideService.getStyleGuide(workspaceId, styleGuideUuid);
  }

  /**
   * Logs, for each guide that used a replaced list, the list's removal and, when
   * the guide used no other lists and there is a replacement, the replacement's
   * addition.
   */
  public void recordListReplaced(int workspaceId, String username, StyleGuideListType type, String listName,
    String replacementName, List<TermListGuideRef> guides) {

    // Each guide reference yields one or two description strings, and each becomes its own event
    // keyed by the guide's id and name. Example: with replacement 'New' for 'Old', a guide using
    // other lists logs removed 'Old'; a guide using no others logs removed 'Old' and then added
    // 'New'.
    List<ActivityEvent> events = guides.stream().flatMap(guide -> describeReplacement(guide, listName, replacementName).stream()
      .map(change -> activityEvent(workspaceId, username, guide.id(), ActionType.UPDATE,
        ActivityEventDescription.CONFIG_STYLE_GUIDE_LIST_UPDATE, guide.name(), type.getLabel(), change))).toList();
    AfterCommit.run(() -> events.forEach(activityLogService::record));
  }

  private static List<String> describeReplacement(TermListGuideRef guide, String replaced, String addedName) {
    String removal = describeListChange(LIST_REMOVED, replaced);
    // A null replacement name means the list was removed with nothing in its place, so only the
    // removal is described.
    if (guide.usesOtherLists() || addedName == null) {
      return List.of(removal);
    }
    return List.of(removal, describeListChange(LIST_ADDED, addedName));
  }

  /**
   * Returns the number of rows setDefault reports as updated.
   */
  private int makeDefault(int workspaceId, int styleGuideId) throws StyleGuideValidationException {
    try {
      return styleGuideRepository.setDefault(workspaceId, styleGuideId);
    } catch (DataAccessException e) {
      // A unique violation here means the default was changed concurrently.
      throw uniqueViolationOrRethrow(e, StyleGuideErrorCode.DEFAULT_CONCURRENT_CHANGE);
    }
  }

  /**
   * Returns the new guide's key. Its internal id feeds the later writes, and its UUID identifies
   * the event and the read-back.
   */
  private StyleGuideKey insertStyleGuide(int workspaceId, StyleGuideUpdate update, String username)
    throws StyleGuideValidationException {
    try {
      return styleGuideRepository.insert(workspaceId, update, username);
    } catch (DataAccessException e) {
      throw duplicateNameOrRethrow(e);
    }
  }

  private void updateStyleGuide(int styleGuideId, StyleGuideUpdate update, String username)
    throws StyleGuideValidationException {
    try {
      styleGuideRepository.update(styleGuideId, update, username);
    } catch (DataAccessException e) {
      throw duplicateNameOrRethrow(e);
    }
  }

  /**
   * Wraps uniqueViolationOrRethrow with the duplicate-name code shared by insert and update.
   */
  private static StyleGuideValidationException duplicateNameOrRethrow(DataAccessException e) {
    return uniqueViolationOrRethrow(e, StyleGuideErrorCode.DUPLICATE_NAME);
  }

  /**
   * Returns the validation exception for the caller to throw, so call sites read as throw
   * statements and the compiler sees the branch end. Any other SQL state is rethrown from inside,
   * and because DataAccessException is unchecked this needs no declaration.
   */
  private static StyleGuideValidationException uniqueViolationOrRethrow(DataAccessException e,
    StyleGuideErrorCode errorCode) {
    if (POSTGRES_UNIQUE_VIOLATION.equals(e.sqlState())) {
      return new StyleGuideValidationException(errorCode);
    }
    throw e;
  }

  private void saveThresholds(int styleGuideId, StyleGuideUpdateRequest request) {
    // Each property key is mapped back to its WorkspaceProperties constant with fromText before it
    // is saved.
    ReadabilityThresholdSettings.mapReadabilityThresholdSettingsToProperties(request.getThresholds())
      .forEach((propertyKey, value) ->
          styleGuideThresholdRepository.saveThreshold(
            styleGuideId, WorkspaceProperties.fromText(propertyKey), value));
  }

  private void saveChangedThresholds(int styleGuideId, Map<String, String> before, Map<String, String> after) {
    after.forEach((propertyKey, value) -> {
      // A key absent from the stored map counts as changed, since equals(null) is false.
      if (!value.equals(before.get(propertyKey))) {
        styleGuideThresholdRepository.saveThreshold(
          styleGuideId, WorkspaceProperties.fromText(propertyKey), value);
      }
    });
  }

  private void saveDisabledChecks(int styleGuideId, Map<String, Boolean> checks, String username) {
    // A null checks map means the request sets none, so no overrides are written.
    if (checks == null) {
      return;
    }

    checks.forEach((checkId, enabled) -> {
      if (Boolean.FALSE.equals(enabled)) {
        proofingCheckOverrideRepository.saveOverride(styleGuideId, checkId, false, username);
      }
    });
  }

  private void saveChangedChecks(int styleGuideId, List<ProofingCheckSetting> before,
    Map<String, Boolean> after, String username) {

    if (after == null) {
      return;
    }

    // Built from the snapshot, so a check id with no stored entry compares against null and is
    // written. Example: stored {spelling:true} and request {spelling:false, grammar:true} writes
    // both.
    Map<String, Boolean> savedById = enabledById(before);

    after.forEach((checkId, enabled) -> {
      if (!enabled.equals(savedById.get(checkId))) {
        proofingCheckOverrideRepository.saveOverride(styleGuideId, checkId, enabled, username);
      }
    });
  }

  /**
   * Compares the snapshots in a fixed order (name, description, language, lists, checks,
   * thresholds), and the events come out in that order.
   */
  private static List<ActivityEvent> describeChanges(
    int workspaceId, String username, StyleGuideDetails before, StyleGuideDetails after) {

    StyleGuideSummary old = before.getSummary();
    StyleGuideSummary now = after.getSummary();
    String styleGuideName = now.getName();
    // The guide UUID is taken from the after snapshot, and every event in this save is filed
    // against it.
    ChangeRecorder recorder = new ChangeRecorder(workspaceId, username, now.getId());

    if (!old.getName().equals(styleGuideName)) {
      // Parameters are the new name and then the old name.
      recorder.add(ActivityEventDescription.CONFIG_STYLE_GUIDE_RENAME, styleGuideName, old.getName());
    }
    // Objects.equals lets a null description on either side compare without failing.
    if (!Objects.equals(old.getDescription(), now.getDescription())) {
      recorder.add(ActivityEventDescription.CONFIG_STYLE_GUIDE_DESCRIPTION_UPDATE, styleGuideName);
    }
    // Compared by language value, but the event carries the new language's label.
    if (!old.getLanguage().getValue().equals(now.getLanguage().getValue())) {
      recorder.add(ActivityEventDescription.CONFIG_STYLE_GUIDE_LANGUAGE_UPDATE,
        styleGuideName, now.getLanguage().getLabel());
    }

    describeListChanges(recorder, styleGuideName, old.getLists(), now.getLists());
    describeCheckChanges(recorder, styleGuideName, before.getChecks(), after.getChecks());

    // Thresholds produce at most one event, however many values differ.
    if (!thresholdsOf(before).equals(thresholdsOf(after))) {
      recorder.add(ActivityEventDescription.CONFIG_STYLE_GUIDE_THRESHOLDS_UPDATE, styleGuideName);
    }

    return recorder.events();
  }

  private static void describeListChanges(ChangeRecorder recorder, String styleGuideName,
    List<StyleGuideListUsage> old, List<StyleGuideListUsage> now) {

    // Each list type is handled on its own, and within a type additions are reported before
    // removals.
    for (StyleGuideListType listType : StyleGuideListType.values()) {
      Map<String, StyleGuideListUsage> before = listsById(old, listType);
      Map<String, StyleGuideListUsage> after = listsById(now, listType);

      // A list type switched off entirely is logged as one event.
      if (after.isEmpty() && !before.isEmpty()) {
        recorder.add(ActivityEventDescription.CONFIG_STYLE_GUIDE_LIST_OFF, styleGuideName, listType.getLabel());
        continue;
      }

      // Passing after as wanted and before as present reports ids found only in the new snapshot
      // as added; the swapped call reports ids found only in the old one as removed. Example:
      // before {1,2} and after {2,3} gives added 3 and removed 1.
      describeListsMissingFrom(recorder, styleGuideName, listType, after, before, LIST_ADDED);
      describeListsMissingFrom(recorder, styleGuideName, listType, before, after, LIST_REMOVED);
    }
  }

  private static Map<String, StyleGuideListUsage> listsById(List<StyleGuideListUsage> lists,
    StyleGuideListType listType) {

    // Keyed by list id in encounter order. A repeated id keeps its first entry instead of failing,
    // and LinkedHashMap keeps the event order stable.
    return lists.stream()
      .filter(list -> list.getType() == listType)
      .collect(Collectors.toMap(StyleGuideListUsage::getId, Function.identity(), (a, b) -> a, LinkedHashMap::new));
  }

  private static void describeListsMissingFrom(ChangeRecorder recorder, String styleGuideName,
    StyleGuideListType listType, Map<String, StyleGuideListUsage> wanted,
    Map<String, StyleGuideListUsage> present, String action) {

    wanted.entrySet().stream()
      .filter(entry -> !present.containsKey(entry.getKey()))
      .forEach(entry -> recorder.add(ActivityEventDescription.CONFIG_STYLE_GUIDE_LIST_UPDATE,
        styleGuideName, listType.getLabel(), describeListChange(action, entry.getValue().getName())));
  }

  private static String describeListChange(String action, String listName) {
    // Example: ("removed", "Legal") gives removed 'Legal'.
    return action + " '" + listName + "'";
  }

  private static void describeCheckChanges(ChangeRecorder recorder, String styleGuideName,
    List<ProofingCheckSetting> before, List<ProofingCheckSetting> after) {

    Map<String, Boolean> savedById = enabledById(before);

    // Objects.equals treats a check absent from the old snapshot as changed. Checks present only
    // in the old snapshot produce no event.
    after.stream()
      .filter(check -> !Objects.equals(check.isEnabled(), savedById.get(check.getId())))
      .forEach(check -> recorder.add(check.isEnabled()
          ? ActivityEventDescription.CONFIG_STYLE_GUIDE_CHECK_ON
          : ActivityEventDescription.CONFIG_STYLE_GUIDE_CHECK_OFF,
        styleGuideName, check.getLabel()));
  }

  private static Map<String, Boolean> enabledById(List<ProofingCheckSetting> checks) {
    // Collectors.toMap throws IllegalStateException if two settings share an id.
    return checks.stream()
      .collect(Collectors.toMap(ProofingCheckSetting::getId, ProofingCheckSetting::isEnabled));
  }

  private static Map<String, String> thresholdsOf(StyleGuideDetails details) {
    return ReadabilityThresholdSettings.mapReadabilityThresholdSettingsToProperties(details.getThresholds());
  }

  /**
   * Package-private so that StyleGuideDeleteService builds its deletion event the same way. Every
   * event is filed under the CONFIG area and the STYLE_GUIDES subarea with the guide's UUID as
   * entity, and the parameters fill the template in order.
   */
  static ActivityEvent activityEvent(
    int workspaceId,
    String username,
    UUID styleGuideUuid,
    ActionType actionType,
    ActivityEventDescription templateKey,
    Object... parameters) {

    return ActivityEvent.builder()
      .actor(username)
      .workspace(workspaceId)
      .area(Area.CONFIG)
      .subArea(SubArea.STYLE_GUIDES)
      .action(actionType)
      .entity(ActivityEntityType.STYLE_GUIDE, styleGuideUuid)
      .describedAs(templateKey, parameters)
      .build();
  }

  /**
   * Collects the update events one save produces for a single style guide.
   */
  private static final class ChangeRecorder {
    /**
     * Fixed for one save, so every recorded event shares the same actor, workspace and guide.
     */
    private final int workspaceId;
    private final String username;
    private final UUID styleGuideUuid;
    private final List<ActivityEvent> events = new ArrayList<>();

    private ChangeRecorder(int workspaceId, String username, UUID styleGuideUuid) {
      this.workspaceId = workspaceId;
      this.username = username;
      this.styleGuideUuid = styleGuideUuid;
    }

    private void add(ActivityEventDescription templateKey, Object... parameters) {
      // Always UPDATE, because this recorder only describes saves of an existing guide.
      events.add(activityEvent(workspaceId, username, styleGuideUuid, ActionType.UPDATE, templateKey, parameters));
    }

    private List<ActivityEvent> events() {
      // Returns the live list rather than a copy, and describeChanges passes it straight to the
      // after-commit callback.
      return events;
    }
  }
}
