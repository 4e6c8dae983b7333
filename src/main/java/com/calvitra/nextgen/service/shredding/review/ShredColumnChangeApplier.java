/*
 * Applies a planned batch of column and group edits to one report's template copy and reports what
 * was created and logged. apply first plans the batch with ShredColumnChangeValidator and returns
 * planning errors without writing anything. Otherwise a fresh Execution mirrors the copy in
 * in-memory maps and runs each op against the repositories in plan order. It then rewrites
 * formulas, persists column and group positions once, and reloads the copy. Ops refer to columns
 * and groups through ref keys, and ids created during the batch are recorded so that later ops,
 * formulas and the returned mapping can resolve them.
 */
package com.calvitra.nextgen.service.shredding.review;

import com.calvitra.activitylog.dto.ActivityChangeMetadata;
import com.calvitra.nextgen.domain.shredding.ShredCellValue;
import com.calvitra.nextgen.domain.shredding.ShredReportTemplate;
import com.calvitra.nextgen.dto.shredding.ShredColumnChange;
import com.calvitra.nextgen.dto.shredding.ShredReviewError;
import com.calvitra.nextgen.exception.ShredReviewValidationException;
import com.calvitra.nextgen.repository.shredding.ShredReportCellValueRepository;
import com.calvitra.nextgen.repository.shredding.ShredReportTemplateRepository;
import com.calvitra.nextgen.repository.shredding.ShredReportTemplateRepository.DuplicatedColumn;
import com.calvitra.shreddingtemplate.util.ShreddingTemplateFormulas;
import com.calvitra.shredformula.refs.FormulaRefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntUnaryOperator;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jooq.exception.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Applies a batch of column and group changes to a report's template copy in one
 * transaction. The batch is {@link ShredColumnChangeValidator#plan planned} first, so a
 * plan with errors changes nothing; a unique-name violation while applying is reported
 * as {@code NAME_IN_USE} errors.
 */
@Service
@RequiredArgsConstructor
public class ShredColumnChangeApplier {

  private final ShredReportTemplateRepository shredReportTemplateRepository;
  private final ShredReportCellValueRepository shredReportCellValueRepository;

  /**
   * @param errors planning errors, empty on success
   * @param mapping client keys and option ids mapped to the ids created by this batch
   * @param copy the template copy, reloaded after applying
   * @param changes activity log entries for the applied changes
   */
  public record Applied(
      List<ShredReviewError> errors,
      ShredRefMapping mapping,
      ShredReportTemplate copy,
      List<ActivityChangeMetadata.ChangeEntry> changes) {
    /**
     * Result for a batch that did nothing: no errors, no id mapping, the copy as given and no log
     * entries.
     */
    public static Applied nothing(ShredReportTemplate copy) {
      return new Applied(List.of(), ShredRefMapping.none(), copy, List.of());
    }
  }

  /**
   * Rolling back on any Exception covers the checked ShredReviewValidationException too, so a name
   * collision thrown after some ops have run undoes all of the batch's earlier writes.
   */
  @Transactional(rollbackFor = {Exception.class})
  public Applied apply(int reportId, ShredReportTemplate copy,
      List<ShredColumnChange> changes, String username)
      throws ShredReviewValidationException {
    // An empty batch returns before planning, so no repository call is made.
    if (changes.isEmpty()) {
      return Applied.nothing(copy);
    }
    // Planning works only on the in-memory copy; when it finds errors they are returned as data
    // rather than thrown, and the database is left untouched.
    ShredColumnChangeValidator.Plan plan = ShredColumnChangeValidator.plan(copy, changes);
    if (!plan.errors().isEmpty()) {
      return new Applied(plan.errors(), ShredRefMapping.none(), copy, List.of());
    }
    try {
      // Each call builds its own Execution, so no working state carries over between batches.
      return new Execution(reportId, copy, username).run(plan);
    } catch (DataAccessException e) {
      // asNameInUse rethrows non-unique-violation errors itself; only a unique violation reaches
      // this throw.
      throw asNameInUse(e, changes, plan);
    }
  }

  /** Canonical spelling for a persisted formula; tolerant of out-of-grammar text. */
  private static String canonicalOrNull(String formula) {
    // A null formula stays null, so an unset formula is never turned into text.
    return formula == null ? null : ShreddingTemplateFormulas.canonicalOrAsIs(formula);
  }

  /**
   * The slot just after the run of records that follows {@code rootId} and shares its
   * duplicate root, so a new duplicate appends at the end of its set. {@code rootOf}
   * maps an id to its duplicate-root id (itself when it is a root).
   */
  private static int insertionAfterRun(List<Integer> order, int rootId, IntUnaryOperator rootOf) {
    // When rootId is absent, indexOf gives -1 and the scan starts at slot 0.
    int point = order.indexOf(rootId) + 1;
    // Example: order [5, 9, 12, 7], where 9 and 12 have root 5 and 7 is its own root; for rootId 5
    // the point starts at 1 and stops at 3, so the new duplicate goes between 12 and 7.
    while (point < order.size() && rootOf.applyAsInt(order.get(point)) == rootId) {
      point++;
    }
    return point;
  }

  /**
   * The runtime column a duplicate of {@code source} becomes: the source's current
   * properties with the created id, the given name, group and origin, never pinned.
   */
  private static ShredReportTemplate.Column createdFrom(
      ShredReportTemplate.Column source,
      DuplicatedColumn created,
      String name,
      Integer groupId,
      Integer duplicatedFromId) {
    // Options take the created option ids; unmapped ones keep the source's id.
    List<ShredReportTemplate.ColumnValue> values = source.getValues().stream()
        .map(value -> value.toBuilder()
            .id(created.optionIdBySourceOptionId().getOrDefault(value.getId(), value.getId()))
            .build())
        .toList();
    // toBuilder keeps the source's type, width, colours, formula and other properties; clearValues
    // drops the source options it carried over, so only the remapped list is set.
    return source.toBuilder()
        .id(created.columnId())
        .name(name)
        .groupId(groupId)
        .pinned(false)
        .duplicatedFromId(duplicatedFromId)
        .clearValues()
        .values(values)
        .build();
  }

  /** The duplicate-root id of a column: itself when it is a root. */
  private static int rootColumnId(ShredReportTemplate.Column column) {
    // Only one link is followed, so this is the real root only while every duplicate points
    // straight at a root; duplicate() keeps it so by storing the root id.
    return column.getDuplicatedFromId() == null ? column.getId() : column.getDuplicatedFromId();
  }

  /** The duplicate-root id of a group: itself when it is a root. */
  private static int rootGroupId(ShredReportTemplate.Group group) {
    return group.getDuplicatedFromId() == null ? group.getId() : group.getDuplicatedFromId();
  }

  private static void requireOneRow(int affected, int id) {
    // Zero or several affected rows both fail; the IllegalStateException rolls back the whole
    // batch.
    if (affected != 1) {
      throw new IllegalStateException("Shred column or group " + id + " changed " + affected + " rows");
    }
  }

  /**
   * A unique index was hit while applying: every op that sets a name is reported as
   * {@code NAME_IN_USE}. Any other data access error is rethrown.
   */
  private static ShredReviewValidationException asNameInUse(DataAccessException e,
      List<ShredColumnChange> changes, ShredColumnChangeValidator.Plan plan) {
    if (!UniqueViolations.isUniqueViolation(e)) {
      // Any other data access failure is rethrown unchanged and still rolls back the transaction.
      throw e;
    }
    // The violation does not say which name collided, so each name-setting op in this list is
    // flagged.
    List<ShredReviewError> errors = plan.ops().stream()
        .filter(op -> op instanceof ShredColumnChangeValidator.Rename
            || op instanceof ShredColumnChangeValidator.Duplicate
            || op instanceof ShredColumnChangeValidator.DuplicateGroup
            || op instanceof ShredColumnChangeValidator.Add
            || op instanceof ShredColumnChangeValidator.RenameGroup
            || op instanceof ShredColumnChangeValidator.CreateGroup
            || (op instanceof ShredColumnChangeValidator.Edit edit && edit.patch().name() != null))
        .map(op -> {
          // op.index() is the op's position in the submitted change list, which is used to recover
          // the change's error kind and ref.
          ShredColumnChange change = changes.get(op.index());
          return ShredReviewError.of(op.index(), ShredColumnChange.errorKindOf(change),
              ShredReviewError.Code.NAME_IN_USE, ShredColumnChange.refOf(change));
        })
        .toList();
    return new ShredReviewValidationException(errors);
  }

  /** One batch's mutable application state over the working template copy. */
  private final class Execution {

    /**
     * Id of the report whose template copy every repository call targets.
     */
    private final int reportId;
    /**
     * Recorded as the writer of copied cell values.
     */
    private final String username;

    /**
     * Working view of the copy, updated after each op so that later ops see earlier effects;
     * insertion order keeps template order for iteration.
     */
    private final Map<Integer, ShredReportTemplate.Column> columnsById = new LinkedHashMap<>();
    private final Map<Integer, ShredReportTemplate.Group> groupsById = new LinkedHashMap<>();
    /**
     * Ref key to column id; it is seeded with refs to existing ids and grows with client-key refs
     * for columns created in the batch.
     */
    private final Map<String, Integer> columnIdByRefKey = new HashMap<>();
    private final Map<String, Integer> groupIdByRefKey = new HashMap<>();
    /**
     * Client key to created column id, for columns added or copied in this batch only; it feeds
     * the returned mapping and the formula rewrite.
     */
    private final Map<String, Integer> columnIdByClientKey = new HashMap<>();
    /**
     * For each column created in this batch, an option-id map, source or root option id to created
     * option id, used to remap option ids in later edits.
     */
    private final Map<Integer, Map<Integer, Integer>> optionIdsPerColumn = new HashMap<>();
    /**
     * Column ids in their final display order, written once at the end of run.
     */
    private final List<Integer> columnOrder = new ArrayList<>();
    private final List<Integer> groupOrder = new ArrayList<>();
    /**
     * Activity log entries in the order the ops ran.
     */
    private final List<ActivityChangeMetadata.ChangeEntry> entries = new ArrayList<>();
    /** Columns whose formula this batch set explicitly; their formula is written even
     *  when the ref rewrite leaves it unchanged. */
    private final Set<Integer> formulaTouchedIds = new HashSet<>();

    /**
     * Seeds every lookup from the copy, so ops can resolve existing columns and groups by their id
     * refs.
     */
    Execution(int reportId, ShredReportTemplate copy, String username) {
      this.reportId = reportId;
      this.username = username;
      copy.getColumns().forEach(column -> {
        columnsById.put(column.getId(), column);
        columnIdByRefKey.put(ShredColumnRef.ofColumn(column.getId()), column.getId());
        columnOrder.add(column.getId());
      });
      copy.getGroups().forEach(group -> {
        groupsById.put(group.getId(), group);
        groupIdByRefKey.put(ShredGroupRef.ofGroup(group.getId()), group.getId());
        groupOrder.add(group.getId());
      });
    }

    /**
     * Formulas are written only after all ops, so a formula may refer to a column that a later op
     * creates; positions are written once, after all inserts and removals.
     */
    Applied run(ShredColumnChangeValidator.Plan plan) {
      plan.ops().forEach(this::execute);
      writeFormulas();
      shredReportTemplateRepository.updateColumnPositions(reportId, columnOrder);
      shredReportTemplateRepository.updateGroupPositions(reportId, groupOrder);
      // Reloading returns the stored state, including ids and values set by the repositories,
      // rather than the working maps.
      ShredReportTemplate copyAfter = shredReportTemplateRepository.findByReportId(reportId)
          .orElseThrow(() -> new IllegalStateException(
              "Template copy for shred report " + reportId + " disappeared"));
      return new Applied(List.of(), new ShredRefMapping(Map.of(), columnIdByClientKey, optionIdsPerColumn),
          copyAfter, entries);
    }

    /**
     * An op type with no branch here is skipped without error.
     */
    private void execute(ShredColumnChangeValidator.Op op) {
      if (op instanceof ShredColumnChangeValidator.Rename rename) {
        rename(rename);
      } else if (op instanceof ShredColumnChangeValidator.Duplicate duplicate) {
        duplicate(duplicate);
      } else if (op instanceof ShredColumnChangeValidator.Remove remove) {
        remove(remove);
      } else if (op instanceof ShredColumnChangeValidator.Add add) {
        add(add);
      } else if (op instanceof ShredColumnChangeValidator.Edit edit) {
        edit(edit);
      } else if (op instanceof ShredColumnChangeValidator.Reorder reorder) {
        reorder(reorder);
      } else if (op instanceof ShredColumnChangeValidator.Resize resize) {
        resize(resize);
      } else if (op instanceof ShredColumnChangeValidator.RenameGroup renameGroup) {
        renameGroup(renameGroup);
      } else if (op instanceof ShredColumnChangeValidator.DuplicateGroup duplicateGroup) {
        duplicateGroup(duplicateGroup);
      } else if (op instanceof ShredColumnChangeValidator.RemoveGroup removeGroup) {
        removeGroup(removeGroup);
      } else if (op instanceof ShredColumnChangeValidator.CreateGroup createGroup) {
        createGroup(createGroup);
      } else if (op instanceof ShredColumnChangeValidator.Ungroup ungroup) {
        ungroup(ungroup);
      }
    }

    // ----- column mutations -----

    private void rename(ShredColumnChangeValidator.Rename rename) {
      // The ref must resolve, since the result is dereferenced directly; planning is what
      // guarantees it.
      ShredReportTemplate.Column column = columnsById.get(columnIdByRefKey.get(rename.refKey()));
      requireOneRow(
          shredReportTemplateRepository.renameColumn(reportId, column.getId(), rename.name()),
          column.getId());
      // The log entry reads the name before the working map is updated below, so it records old
      // and new names.
      entries.add(new ActivityChangeMetadata.ChangeEntry(
          ActivityChangeMetadata.ChangeType.COLUMN_RENAMED,
          null, null, column.getName(), rename.name(), rename.name()));
      columnsById.put(column.getId(), column.toBuilder().name(rename.name()).build());
    }

    private void duplicate(ShredColumnChangeValidator.Duplicate duplicate) {
      // The source is looked up by id, not by ref key.
      ShredReportTemplate.Column source = columnsById.get(duplicate.sourceColumnId());
      DuplicatedColumn created = shredReportTemplateRepository.duplicateColumn(
          reportId, source, duplicate.name(), duplicate.headerColor());
      // Cells are copied while the source column is unchanged, using the option map the repository
      // returned for the new column.
      if (duplicate.copyValues()) {
        copyCellValues(source, created);
      }
      // A duplicate of a duplicate records the original root, so every copy in a set points at the
      // same root.
      int rootId = rootColumnId(source);
      ShredReportTemplate.Column column =
          createdFrom(source, created, duplicate.name(), source.getGroupId(), rootId);
      register(duplicate.clientKey(), source, created, column);
      // The new column goes after the last column of its duplicate set; columnOrder does not yet
      // hold its id, so it is not counted in that set.
      columnOrder.add(columnInsertionPoint(rootId), created.columnId());
      entries.add(new ActivityChangeMetadata.ChangeEntry(
          ActivityChangeMetadata.ChangeType.COLUMN_DUPLICATED,
          null, null, source.getName(), duplicate.name(), duplicate.name()));
    }

    private void remove(ShredColumnChangeValidator.Remove remove) {
      int columnId = columnIdByRefKey.get(remove.refKey());
      // The name is read before the column leaves the map, so it can be logged.
      String name = columnsById.get(columnId).getName();
      requireOneRow(shredReportTemplateRepository.deleteColumn(reportId, columnId), columnId);
      // Boxing forces List.remove(Object), which removes by value; an int argument would remove by
      // index.
      columnOrder.remove(Integer.valueOf(columnId));
      columnsById.remove(columnId);
      // Only the working map is changed here, so later root lookups in this batch treat those
      // columns as roots.
      clearDuplicatedFromIdPointingAt(columnId);
      entries.add(new ActivityChangeMetadata.ChangeEntry(
          ActivityChangeMetadata.ChangeType.COLUMN_REMOVED,
          null, null, name, null, name));
    }

    /**
     * After a column is removed, the columns that name it as their duplicate origin
     * lose that link and become roots themselves.
     */
    private void clearDuplicatedFromIdPointingAt(int removedColumnId) {
      // Matching ids are collected first, so the map is not written to while its entries are
      // streamed.
      List<Integer> idsToClear = columnsById.entrySet().stream()
          .filter(entry -> {
            Integer dupFrom = entry.getValue().getDuplicatedFromId();
            return dupFrom != null && dupFrom.intValue() == removedColumnId;
          })
          .map(Map.Entry::getKey)
          .toList();
      for (Integer id : idsToClear) {
        columnsById.put(id, columnsById.get(id).toBuilder().duplicatedFromId(null).build());
      }
    }

    private void add(ShredColumnChangeValidator.Add add) {
      // Options get placeholder id 0 and positions that follow the submitted order, for example 0,
      // 1, 2 for three values.
      List<ShredReportTemplate.ColumnValue> values = new ArrayList<>();
      if (add.values() != null) {
        for (int i = 0; i < add.values().size(); i++) {
          ShredColumnChange.ColumnValue v = add.values().get(i);
          values.add(ShredReportTemplate.ColumnValue.builder()
              .id(0).value(v.value()).color(v.color()).position(i).build());
        }
      }
      // Id 0 is a placeholder until addColumn returns the real id; the position is the current
      // column count, so the column is appended.
      ShredReportTemplate.Column column = ShredReportTemplate.Column.builder()
          .id(0).name(add.name()).type(add.type()).headerColor(add.headerColor())
          .pinned(add.pinned()).renamable(add.renamable()).repeatable(add.repeatable())
          .numberFormat(add.numberFormat())
          .numberUnit(add.numberUnit()).numberUnitPosition(add.numberUnitPosition())
          .width(add.width()).formula(canonicalOrNull(add.formula()))
          .position(columnOrder.size()).values(values).build();
      // The id is taken from addColumn's return value, and the working column is rebuilt with it.
      int columnId = shredReportTemplateRepository.addColumn(reportId, column);
      ShredReportTemplate.Column registered = column.toBuilder().id(columnId).build();
      columnsById.put(columnId, registered);
      // Later ops refer to the new column by its client key.
      columnIdByRefKey.put(ShredColumnRef.ofClientKey(add.clientKey()), columnId);
      columnIdByClientKey.put(add.clientKey(), columnId);
      columnOrder.add(columnId);
      // Only an explicit formula marks the column, so writeFormulas stores it even when no ref
      // rewrite changes it.
      if (add.formula() != null) {
        formulaTouchedIds.add(columnId);
      }
      entries.add(new ActivityChangeMetadata.ChangeEntry(
          ActivityChangeMetadata.ChangeType.COLUMN_ADDED,
          null, null, null, add.name(), add.name()));
    }

    private void edit(ShredColumnChangeValidator.Edit edit) {
      int columnId = columnIdByRefKey.get(edit.refKey());
      ShredReportTemplate.Column existing = columnsById.get(columnId);
      ShredColumnChange.ShredColumnPatch patch = edit.patch();
      // A patched name is trimmed; a null patch name keeps the current name.
      String newName = patch.name() != null ? patch.name().trim() : existing.getName();

      List<ShredReportTemplate.ColumnValue> newValues = existing.getValues();
      if (patch.values() != null) {
        // Option ids of a column duplicated in this batch are remapped to its own
        // options before the merge.
        List<ShredColumnChange.ColumnValue> patchedValues = ShredRefMapping.remapValues(
            patch.values(), optionIdsPerColumn.getOrDefault(columnId, Map.of()));
        // The merge returns the column's full option list after the patch; the options it drops
        // are the ones cleaned from cells next.
        newValues = shredReportTemplateRepository.mergeColumnValues(
            columnId, existing.getValues(), patchedValues);
        cleanupDeletedOptionCells(
            columnId, existing.getType(), existing.getValues(), newValues);
      }

      // Example: a patch that sets only the number unit clears the number format and unit
      // position, because both take the patch's null values.
      boolean patchesNumberFormat = patch.numberFormat() != null
          || patch.numberUnit() != null || patch.numberUnitPosition() != null;
      ShredReportTemplate.Column updated = existing.toBuilder()
          .name(newName)
          .type(patch.type() != null ? patch.type() : existing.getType())
          .headerColor(patch.headerColor() != null ? patch.headerColor() : existing.getHeaderColor())
          .pinned(patch.pinned() != null ? patch.pinned() : existing.isPinned())
          .renamable(patch.renamable() != null ? patch.renamable() : existing.isRenamable())
          .repeatable(patch.repeatable() != null ? patch.repeatable() : existing.isRepeatable())
          // Number format, unit and unit position are replaced together when any of
          // them is patched.
          .numberFormat(patchesNumberFormat ? patch.numberFormat() : existing.getNumberFormat())
          .numberUnit(patchesNumberFormat ? patch.numberUnit() : existing.getNumberUnit())
          .numberUnitPosition(patchesNumberFormat
              ? patch.numberUnitPosition() : existing.getNumberUnitPosition())
          .formula(patch.formula() != null
              ? canonicalOrNull(patch.formula()) : existing.getFormula())
          .clearValues()
          .values(newValues)
          .build();
      // A null patch formula keeps the existing formula and does not mark it, so a formula cannot
      // be cleared through this path.
      if (patch.formula() != null) {
        formulaTouchedIds.add(columnId);
      }
      shredReportTemplateRepository.updateColumnProperties(reportId, columnId, updated);
      // The rename entry compares against the trimmed name, so a patch that differs only by
      // surrounding spaces logs nothing.
      if (!existing.getName().equals(newName)) {
        entries.add(new ActivityChangeMetadata.ChangeEntry(
            ActivityChangeMetadata.ChangeType.COLUMN_RENAMED,
            null, null, existing.getName(), newName, newName));
      }
      columnsById.put(columnId, updated);
    }

    /** Clears the options the edit deleted from the column's cells. */
    private void cleanupDeletedOptionCells(int columnId, String columnType,
        List<ShredReportTemplate.ColumnValue> before, List<ShredReportTemplate.ColumnValue> after) {
      // Example: option ids before [3, 4, 5] and after [3, 5, 8] give the deleted list [4].
      Set<Integer> keptIds = after.stream()
          .map(ShredReportTemplate.ColumnValue::getId)
          .collect(Collectors.toSet());
      List<Integer> deletedIds = before.stream()
          .map(ShredReportTemplate.ColumnValue::getId)
          .filter(id -> !keptIds.contains(id))
          .toList();
      // Called on every values patch, even when no option was deleted and the list is empty.
      shredReportCellValueRepository.removeOptionsFromCells(columnId, columnType, deletedIds);
    }

    private void reorder(ShredColumnChangeValidator.Reorder reorder) {
      // The whole order is replaced, so each ref in the list must resolve, including client-key
      // refs for columns created earlier in the batch.
      List<Integer> newOrder = reorder.columnRefKeys().stream()
          .map(columnIdByRefKey::get)
          .collect(Collectors.toList());
      columnOrder.clear();
      columnOrder.addAll(newOrder);
    }

    private void resize(ShredColumnChangeValidator.Resize resize) {
      int columnId = columnIdByRefKey.get(resize.refKey());
      // No row check is made here; the working map still takes the new width.
      shredReportTemplateRepository.resizeColumn(reportId, columnId, resize.width());
      ShredReportTemplate.Column column = columnsById.get(columnId);
      columnsById.put(columnId, column.toBuilder().width(resize.width()).build());
    }

    // ----- group mutations -----

    private void renameGroup(ShredColumnChangeValidator.RenameGroup rename) {
      // Same pattern as rename: row check, log with the old name, then update the working map.
      ShredReportTemplate.Group group = groupsById.get(groupIdByRefKey.get(rename.refKey()));
      requireOneRow(
          shredReportTemplateRepository.renameGroup(reportId, group.getId(), rename.name()),
          group.getId());
      entries.add(new ActivityChangeMetadata.ChangeEntry(
          ActivityChangeMetadata.ChangeType.GROUP_RENAMED,
          null, null, group.getName(), rename.name(), rename.name()));
      groupsById.put(group.getId(), group.toBuilder().name(rename.name()).build());
    }

    private void duplicateGroup(ShredColumnChangeValidator.DuplicateGroup duplicate) {
      // The source is found by id; like column duplicates, a copy of a copy stores the group's
      // root.
      ShredReportTemplate.Group source = groupsById.get(duplicate.sourceGroupId());
      int groupId = shredReportTemplateRepository.duplicateGroup(
          reportId, source, duplicate.name(), duplicate.color());
      int rootId = rootGroupId(source);
      // The column slot is computed before the new group or its columns exist, so it falls after
      // the last column of any group in the source's set.
      int columnPoint = groupColumnInsertionPoint(rootId);
      groupOrder.add(groupInsertionPoint(rootId), groupId);
      groupsById.put(groupId, source.toBuilder()
          .id(groupId)
          .name(duplicate.name())
          .color(duplicate.color())
          .duplicatedFromId(rootId)
          .build());
      groupIdByRefKey.put(ShredGroupRef.ofClientKey(duplicate.clientKey()), groupId);

      // Each member is copied into the new group after the last column of the source's
      // duplicate set; its refs are mapped to the copy for the formula rewrite.
      Map<String, String> copiedRefs = new HashMap<>();
      // Members are copied in the listed order, and columnPoint++ keeps the copies contiguous and
      // in that order.
      for (ShredColumnChangeValidator.ColumnCopy copy : duplicate.columns()) {
        ShredReportTemplate.Column member =
            columnsById.get(columnIdByRefKey.get(copy.sourceRefKey()));
        DuplicatedColumn created = shredReportTemplateRepository.copyColumnIntoGroup(
            reportId, member, copy.name(), groupId);
        if (duplicate.copyValues()) {
          copyCellValues(member, created);
        }
        // Member copies get no duplicate origin, because they are new columns of the new group
        // rather than duplicates of a set.
        register(copy.clientKey(), member, created,
            createdFrom(member, created, copy.name(), groupId, null));
        columnOrder.add(columnPoint++, created.columnId());
        // Example: members 12 and 15 copied to 40 and 41 give the entries "12" to "40" and "15" to
        // "41".
        copiedRefs.put(String.valueOf(member.getId()), String.valueOf(created.columnId()));
        clientRefsOf(member.getId()).forEach(ref ->
            copiedRefs.put(ref, String.valueOf(created.columnId())));
      }
      // Runs after all members are copied, so a copy's formula can refer to a sibling copied later
      // in the loop.
      remapCopiedFormulas(copiedRefs);
      entries.add(new ActivityChangeMetadata.ChangeEntry(
          ActivityChangeMetadata.ChangeType.GROUP_DUPLICATED,
          null, null, source.getName(), duplicate.name(), duplicate.name()));
    }

    /**
     * Rewrites the copies' formulas so refs to copied members point at their copies,
     * and marks those formulas to be written.
     */
    private void remapCopiedFormulas(Map<String, String> copiedRefs) {
      // distinct is needed because one copy id appears once per ref that maps to it.
      copiedRefs.values().stream()
          .distinct()
          .map(Integer::valueOf)
          .forEach(copyId -> {
            ShredReportTemplate.Column copy = columnsById.get(copyId);
            // Copies without a formula are neither rewritten nor marked.
            if (copy.getFormula() == null) {
              return;
            }
            columnsById.put(copyId, copy.toBuilder()
                .formula(FormulaRefs.rewrite(copy.getFormula(), copiedRefs))
                .build());
            formulaTouchedIds.add(copyId);
          });
    }

    /** The client-key refs that resolve to the column. */
    private List<String> clientRefsOf(int columnId) {
      // Only columns created in this batch have client keys, so for existing columns this list is
      // empty.
      return columnIdByClientKey.entrySet().stream()
          .filter(entry -> entry.getValue().intValue() == columnId)
          .map(entry -> ShredColumnRef.ofClientKey(ShredColumnRef.bareClientKey(entry.getKey())))
          .toList();
    }

    /**
     * Rewrites client-key refs in every formula to the ids created by this batch and
     * writes the formulas that changed or that this batch set.
     */
    private void writeFormulas() {
      // Built from the final client-key map, so refs to columns added in any op of the batch are
      // resolved.
      Map<String, String> refsAtRest = new HashMap<>();
      columnIdByClientKey.forEach((clientKey, columnId) -> refsAtRest.put(
          ShredColumnRef.ofClientKey(ShredColumnRef.bareClientKey(clientKey)),
          String.valueOf(columnId)));
      // The loop writes back into columnsById, so it walks a copy of the values.
      List.copyOf(columnsById.values()).forEach(column -> {
        if (column.getFormula() == null) {
          return;
        }
        String formula = FormulaRefs.rewrite(column.getFormula(), refsAtRest);
        // Example: a formula that uses the client-key ref of a column added as id 57 is rewritten
        // to "57" and stored even though its column was never marked.
        if (formulaTouchedIds.contains(column.getId()) || !formula.equals(column.getFormula())) {
          shredReportTemplateRepository.updateFormula(reportId, column.getId(), formula);
          columnsById.put(column.getId(), column.toBuilder().formula(formula).build());
        }
      });
    }

    private void removeGroup(ShredColumnChangeValidator.RemoveGroup remove) {
      int groupId = groupIdByRefKey.get(remove.refKey());
      String name = groupsById.get(groupId).getName();
      // Members are found from the working map before deletion; the repository call deletes them
      // along with the group, so they are also dropped from the order and the map.
      List<Integer> members = columnsById.values().stream()
          .filter(column -> Integer.valueOf(groupId).equals(column.getGroupId()))
          .map(ShredReportTemplate.Column::getId)
          .toList();
      // Only the group row is checked; the number of member rows removed is not.
      requireOneRow(
          shredReportTemplateRepository.deleteGroupWithColumns(reportId, groupId), groupId);
      columnOrder.removeAll(members);
      members.forEach(columnsById::remove);
      groupOrder.remove(Integer.valueOf(groupId));
      groupsById.remove(groupId);
      entries.add(new ActivityChangeMetadata.ChangeEntry(
          ActivityChangeMetadata.ChangeType.GROUP_REMOVED,
          null, null, name, null, name));
    }

    private void register(String clientKey, ShredReportTemplate.Column source,
        DuplicatedColumn created, ShredReportTemplate.Column column) {
      // The client-key ref lets later ops address the new column; the option map lets later edits
      // remap option ids.
      columnsById.put(created.columnId(), column);
      columnIdByRefKey.put(ShredColumnRef.ofClientKey(clientKey), created.columnId());
      columnIdByClientKey.put(clientKey, created.columnId());
      optionIdsPerColumn.put(created.columnId(),
          composeOptionIds(source.getId(), created.optionIdBySourceOptionId()));
    }

    /**
     * When the source was itself created earlier in this batch, its earlier option ids
     * are carried through to the options this copy created.
     */
    private Map<Integer, Integer> composeOptionIds(int sourceId,
        Map<Integer, Integer> sourceToCreated) {
      // No entry means the source existed before the batch, so the repository's map is used as is.
      Map<Integer, Integer> rootToSource = optionIdsPerColumn.get(sourceId);
      if (rootToSource == null) {
        return sourceToCreated;
      }
      // Example: root option 3 became 10 in the first copy; copying that copy maps 10 to 20, so
      // the result holds 10 to 20 and 3 to 20.
      Map<Integer, Integer> composed = new HashMap<>(sourceToCreated);
      rootToSource.forEach((rootOption, sourceOption) -> {
        Integer createdOption = sourceToCreated.get(sourceOption);
        if (createdOption != null) {
          composed.put(rootOption, createdOption);
        }
      });
      return composed;
    }

    private void createGroup(ShredColumnChangeValidator.CreateGroup create) {
      // The new group goes at the end of the group order; its position is the count before it is
      // added.
      int groupId = shredReportTemplateRepository.addGroup(
          reportId, create.name(), create.color(), create.renamable(), create.repeatable());
      ShredReportTemplate.Group group =
          ShredReportTemplate.Group.builder().id(groupId).name(create.name())
              .color(create.color()).position(groupOrder.size())
              .renamable(create.renamable()).repeatable(create.repeatable()).build();
      groupsById.put(groupId, group);
      groupIdByRefKey.put(ShredGroupRef.ofClientKey(create.clientKey()), groupId);
      groupOrder.add(groupId);
      // Members keep their column positions; only their group id changes, in storage and in the
      // working map.
      List<Integer> memberIds = create.memberRefKeys().stream()
          .map(columnIdByRefKey::get)
          .collect(Collectors.toList());
      shredReportTemplateRepository.setColumnsGroupId(reportId, memberIds, groupId);
      memberIds.forEach(colId -> {
        ShredReportTemplate.Column col = columnsById.get(colId);
        columnsById.put(colId, col.toBuilder().groupId(groupId).build());
      });
      entries.add(new ActivityChangeMetadata.ChangeEntry(
          ActivityChangeMetadata.ChangeType.GROUP_ADDED,
          null, null, null, create.name(), create.name()));
    }

    private void ungroup(ShredColumnChangeValidator.Ungroup ungroup) {
      int groupId = groupIdByRefKey.get(ungroup.refKey());
      String name = groupsById.get(groupId).getName();
      List<Integer> memberIds = columnsById.values().stream()
          .filter(column -> Integer.valueOf(groupId).equals(column.getGroupId()))
          .map(ShredReportTemplate.Column::getId)
          .toList();
      // Members are detached before the group row is deleted, and the delete must affect exactly
      // one row.
      shredReportTemplateRepository.setColumnsGroupId(reportId, memberIds, null);
      memberIds.forEach(colId -> {
        ShredReportTemplate.Column col = columnsById.get(colId);
        columnsById.put(colId, col.toBuilder().groupId(null).build());
      });
      requireOneRow(
          shredReportTemplateRepository.deleteGroupOnly(reportId, groupId), groupId);
      // Removal by value again, because the argument is boxed.
      groupOrder.remove(Integer.valueOf(groupId));
      groupsById.remove(groupId);
      entries.add(new ActivityChangeMetadata.ChangeEntry(
          ActivityChangeMetadata.ChangeType.GROUP_UNGROUPED,
          null, null, name, null, name));
    }

    // ----- column values -----

    /**
     * Copies every saved cell of {@code source} onto the new column, with option
     * values remapped to the options the copy created.
     */
    private void copyCellValues(ShredReportTemplate.Column source, DuplicatedColumn created) {
      // Each saved cell keeps its key; option values are remapped by the source's column type
      // through the new column's option map.
      List<ShredCellValue> copied = shredReportCellValueRepository.findByColumnId(source.getId()).stream()
          .map(cell -> new ShredCellValue(created.columnId(), cell.key(),
              ShredRefMapping.remapOptions(source.getType(), cell.value(), created.optionIdBySourceOptionId())))
          .toList();
      shredReportCellValueRepository.upsert(copied, username);
    }

    /**
     * Every id in columnOrder must be in columnsById, since its root is looked up there.
     */
    private int columnInsertionPoint(int rootId) {
      return insertionAfterRun(columnOrder, rootId,
          id -> rootColumnId(columnsById.get(id)));
    }

    private int groupInsertionPoint(int rootId) {
      return insertionAfterRun(groupOrder, rootId,
          id -> rootGroupId(groupsById.get(id)));
    }

    /** The slot right after the last column of any group in {@code rootGroupId}'s
     *  duplicate set, or the end of the order when none of them has columns. */
    private int groupColumnInsertionPoint(int rootGroupId) {
      // Ungrouped columns are skipped; -1 stays when no column of the set is found.
      int last = -1;
      for (int position = 0; position < columnOrder.size(); position++) {
        Integer groupId = columnsById.get(columnOrder.get(position)).getGroupId();
        if (groupId != null && rootGroupId(groupsById.get(groupId)) == rootGroupId) {
          last = position;
        }
      }
      // Example: columns of the set at positions 2 and 4 in a six-column order give slot 5, and no
      // such column gives 6.
      return last < 0 ? columnOrder.size() : last + 1;
    }
  }
}
