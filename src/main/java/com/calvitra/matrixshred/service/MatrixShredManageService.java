/*
 * Lists the Matrix Shreds of one owner entity and renames or deletes them, recording activity-log
 * events for the changes. Each entry point takes the workspace from the context and asks the
 * type's adapter to check access; rename and delete also require write permission. The rename and
 * delete repository calls return a name only when a row matched. When none matched, refusal looks
 * up the run's owner to choose between "not found" and the operation's own error. Delete also
 * removes the Visi conversations tied to the run, through a lazily injected cleanup service.
 */
package com.calvitra.matrixshred.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.entity.Context;
import com.calvitra.matrixshred.adapter.MatrixShredEntityAdapter;
import com.calvitra.matrixshred.adapter.MatrixShredEntityAdapters;
import com.calvitra.matrixshred.dto.MatrixShredListRowResponse;
import com.calvitra.matrixshred.entity.MatrixShredEntityType;
import com.calvitra.matrixshred.entity.MatrixShredStatus;
import com.calvitra.matrixshred.exception.MatrixShredErrorCode;
import com.calvitra.matrixshred.exception.MatrixShredException;
import com.calvitra.matrixshred.repository.MatrixShredListRepository;
import com.calvitra.matrixshred.repository.MatrixShredListRepository.ListRow;
import com.calvitra.matrixshred.repository.MatrixShredRepository;
import com.calvitra.matrixshred.repository.MatrixShredRunRepository;
import com.calvitra.matrixshred.repository.MatrixShredRunRepository.Owner;
import com.calvitra.matrixshred.repository.MatrixShredRunRepository.ProgressRow;
import com.calvitra.visi.everywhere.service.VisiConversationCleanupService;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Matrix Shred list of an owner and its mutations — rename and delete. Both
 * mutations bind the workspace and the owner into the statement and fall back to
 * "not found" when the Matrix Shred isn't under this owner.
 */
@Service
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class MatrixShredManageService {

    /**
     * Sent with BUILD_IN_PROGRESS when a delete matched no row, but the run does exist under this
     * owner.
     */
    static final String DELETE_WHILE_BUILDING_MESSAGE =
            "A Matrix Shred can't be deleted while it is building.";

    MatrixShredEntityAdapters adapters;
    MatrixShredListRepository listRepository;
    MatrixShredRepository repository;
    MatrixShredRunRepository runRepository;
    MatrixShredNames names;
    ActivityLogService activityLogService;
    ContextManagerService contextManagerService;

    @Lazy
    @Autowired
    @NonFinal
    private VisiConversationCleanupService visiConversationCleanupService;

    public List<MatrixShredListRowResponse> list(MatrixShredEntityType type, int entityId)
            throws MatrixShredException {
        Context context = contextManagerService.getContext();
        int workspaceId = context.getWorkspaceId();

        MatrixShredEntityAdapter adapter = adapters.forType(type);
        adapter.assertAccess(workspaceId, entityId);

        // Rows are scoped by workspace and by the adapter's owner column, so only this entity's
        // Matrix Shreds are listed.
        List<ListRow> rows = listRepository.findRows(workspaceId, adapter.ownerColumn(), entityId);
        String caller = context.getUsername();
        // Writability is only checked when the caller has a failed build of their own.
        boolean retryPossible = rows.stream().anyMatch(row -> isOwnFailedBuild(row, caller))
                && adapter.isWritable(workspaceId, entityId);
        // retryPossible is one value for the whole list; MatrixShredRetryRules combines it with
        // each row's status, its creator and the caller to decide canRetry per row.
        return rows.stream().map(row -> toResponse(row, caller, retryPossible)).toList();
    }

    @Transactional(rollbackFor = {SQLException.class, MatrixShredException.class})
    public void rename(MatrixShredEntityType type, int entityId, int matrixShredId, String name)
            throws MatrixShredException {
        Context context = contextManagerService.getContext();
        int workspaceId = context.getWorkspaceId();
        // Access and write checks run before name validation, so a caller without rights is
        // refused before any name error is reported.
        MatrixShredEntityAdapter adapter = writableAdapter(type, workspaceId, entityId);
        // The name is validated and trimmed before it reaches the repository.
        String newName = names.validName(name);

        // The old name comes back only when the rename matched. Otherwise refusal yields
        // RENAME_NOT_ALLOWED for a run under this owner, or MATRIX_SHRED_NOT_FOUND for any other
        // case.
        String oldName = repository
                .renameIfComplete(matrixShredId, workspaceId, type, adapter.ownerColumn(), entityId, newName)
                .orElseThrow(() -> refusal(type, entityId, matrixShredId, workspaceId,
                        new MatrixShredException(MatrixShredErrorCode.RENAME_NOT_ALLOWED)));

        // No activity event is recorded when the trimmed new name equals the old one, for example
        // renaming "Bid A" to " Bid A ".
        if (!oldName.equals(newName)) {
            activityLogService.record(activity(context, type, entityId, matrixShredId, ActionType.UPDATE)
                    .describedAs(ActivityEventDescription.MATRIX_SHRED_RENAME, oldName, newName)
                    .build());
        }
    }

    @Transactional(rollbackFor = {SQLException.class, MatrixShredException.class})
    public void delete(MatrixShredEntityType type, int entityId, int matrixShredId)
            throws MatrixShredException {
        Context context = contextManagerService.getContext();
        int workspaceId = context.getWorkspaceId();
        MatrixShredEntityAdapter adapter = writableAdapter(type, workspaceId, entityId);

        // The deleted run's name comes back only when the delete matched. Otherwise refusal yields
        // BUILD_IN_PROGRESS if the run exists under this owner, or MATRIX_SHRED_NOT_FOUND if it
        // doesn't.
        String name = repository.deleteIfFinished(matrixShredId, workspaceId,
                        adapter.ownerColumn(), entityId)
                .orElseThrow(() -> refusal(type, entityId, matrixShredId, workspaceId,
                        new MatrixShredException(MatrixShredErrorCode.BUILD_IN_PROGRESS,
                                DELETE_WHILE_BUILDING_MESSAGE, null)));

        // The event is built from the name returned by the delete, since the row no longer exists
        // to be read.
        activityLogService.record(activity(context, type, entityId, matrixShredId, ActionType.DELETE)
                .describedAs(ActivityEventDescription.MATRIX_SHRED_DELETE, name)
                .build());

        // Remove the Visi conversations tied to the deleted Matrix Shred.
        visiConversationCleanupService.deleteForMatrixShred(
                workspaceId, type.getEntityTypeEnum(), entityId, matrixShredId);
    }

    /**
     * Access is asserted before write permission, so a caller with no access gets the access
     * failure rather than a write failure.
     */
    private MatrixShredEntityAdapter writableAdapter(MatrixShredEntityType type, int workspaceId, int entityId)
            throws MatrixShredException {
        MatrixShredEntityAdapter adapter = adapters.forType(type);
        adapter.assertAccess(workspaceId, entityId);
        adapter.assertWritable(workspaceId, entityId);
        return adapter;
    }

    /**
     * A mutation matched no row. When the Matrix Shred is nowhere in this
     * workspace, or filed under another owner, the answer is "not found"; only
     * when it exists under this owner does the caller's refusal apply.
     */
    private MatrixShredException refusal(MatrixShredEntityType type, int entityId, int matrixShredId,
            int workspaceId, MatrixShredException whenItExists) {
        // The owner is kept only when it matches this type and entity. A missing run and a run
        // under another owner both leave it empty and give "not found", so a run's existence
        // elsewhere is never revealed.
        Optional<Owner> owner = runRepository.findProgressRow(matrixShredId, workspaceId)
                .map(ProgressRow::owner)
                .filter(found -> found.equals(new Owner(type, entityId)));
        return owner.isPresent()
                ? whenItExists
                : new MatrixShredException(MatrixShredErrorCode.MATRIX_SHRED_NOT_FOUND);
    }

    /**
     * Fills the fields shared by rename and delete events (actor, workspace, area, action, the
     * Matrix Shred and its owner); callers add the description and build.
     */
    private static ActivityEvent.Builder activity(
            Context context, MatrixShredEntityType type, int entityId, int matrixShredId, ActionType action) {
        return ActivityEvent.builder()
                .actor(context.getUsername())
                .workspace(context.getWorkspaceId())
                .area(type.getActivityArea())
                .subArea(SubArea.MATRIX_SHRED)
                .action(action)
                .entity(ActivityEntityType.MATRIX_SHRED, matrixShredId)
                .owner(type.getActivityEntityType(), entityId);
    }

    /**
     * True only for a FAILED row created by the calling user; list uses it to decide whether to
     * ask the adapter about writability at all.
     */
    private static boolean isOwnFailedBuild(ListRow row, String caller) {
        return row.status() == MatrixShredStatus.FAILED && row.createdBy().equals(caller);
    }

    private static MatrixShredListRowResponse toResponse(ListRow row, String caller, boolean retryPossible) {
        // totalHits is forced to 0 unless the run is COMPLETE, and errorCode is exposed only for
        // FAILED rows.
        boolean complete = row.status() == MatrixShredStatus.COMPLETE;
        boolean failed = row.status() == MatrixShredStatus.FAILED;
        return MatrixShredListRowResponse.builder()
                .id(row.id())
                .name(row.name())
                .dictionaryName(row.dictionaryName())
                .documentCount(row.documentCount())
                .documentNames(row.documentNames())
                .createdAt(MatrixShredTimes.iso(row.createdAt()))
                .createdBy(row.createdBy())
                .createdByDisplayName(row.createdByDisplayName())
                .totalHits(complete ? row.totalHits() : 0)
                .orientation(row.orientation())
                .status(row.status())
                .errorCode(failed ? row.errorCode() : null)
                .canRetry(MatrixShredRetryRules.canRetry(row.status(), row.createdBy(), caller, retryPossible))
                .build();
    }
}
