/*
 * Starts a business alignment profile save on a dedicated executor and makes the caller wait up to
 * START_TIMEOUT_SECONDS to learn whether the save got its database lock. Caller and worker meet
 * through a CompletableFuture. The worker completes it with the progress, or with null when
 * another save holds the lock, and a caller that cancels it tells the worker to give up. The task
 * runs inside the same transaction that took the lock, and progress objects are kept per profile
 * type and workspace so that status can report them.
 */
package com.calvitra.nextgen.service;

import com.calvitra.nextgen.domain.enums.OrganisationProfileType;
import com.calvitra.nextgen.dto.ProfileSaveState;
import com.calvitra.nextgen.dto.ProfileSaveStatus;
import com.calvitra.nextgen.exception.ProfileSaveInProgressException;
import com.calvitra.nextgen.exception.ProfileSaveUnavailableException;
import com.calvitra.nextgen.repository.OrganisationProfileSaveLockRepository;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

@Slf4j
@Service
public class OrganisationProfileSaveRunner {

    static final long START_TIMEOUT_SECONDS = 20L;

    private static final String SAVE_IN_PROGRESS_MESSAGE =
            "A business alignment profile save is already in progress for this workspace";
    private static final String SAVE_UNAVAILABLE_MESSAGE =
            "The business alignment profile save could not be started, please try again";

    private final OrganisationProfileSaveLockRepository lockRepository;
    private final TransactionTemplate transactionTemplate;
    private final Executor executor;
    /**
     * Latest progress per type and workspace on this instance. Entries stay after a save finishes,
     * so status can report the outcome, and are removed only when a save is abandoned before it
     * began.
     */
    private final Map<SaveKey, ProfileSaveProgress> saves = new ConcurrentHashMap<>();

    public OrganisationProfileSaveRunner(
            OrganisationProfileSaveLockRepository lockRepository,
            TransactionTemplate transactionTemplate,
            @Qualifier("businessAlignmentSaveExecutor") Executor executor) {
        this.lockRepository = lockRepository;
        this.transactionTemplate = transactionTemplate;
        this.executor = executor;
    }

    /**
     * Returns the progress snapshot once the worker holds the lock. Throws
     * ProfileSaveUnavailableException when the executor rejects the job, when the worker fails
     * before starting, or when no answer arrives in time. Throws ProfileSaveInProgressException
     * when the lock was already taken.
     */
    public ProfileSaveStatus start(OrganisationProfileType type, int workspaceId, ProfileSaveTask task)
            throws ProfileSaveInProgressException, ProfileSaveUnavailableException {
        SaveKey key = new SaveKey(type, workspaceId);
        CompletableFuture<ProfileSaveProgress> started = new CompletableFuture<>();
        try {
            executor.execute(() -> run(key, task, started));
        } catch (TaskRejectedException e) {
            throw new ProfileSaveUnavailableException(SAVE_UNAVAILABLE_MESSAGE, e);
        }

        // A null progress means another save already holds the lock
        ProfileSaveProgress progress = awaitStart(started);
        if (progress == null) {
            throw new ProfileSaveInProgressException(SAVE_IN_PROGRESS_MESSAGE);
        }
        return progress.snapshot();
    }

    /**
     * A running local progress is preferred for its detail. Otherwise a held lock with no local
     * progress is reported as RUNNING_WITHOUT_PROGRESS; only after that is the last local outcome,
     * or IDLE, returned.
     */
    public ProfileSaveStatus status(OrganisationProfileType type, int workspaceId) {
        ProfileSaveProgress local = saves.get(new SaveKey(type, workspaceId));
        if (local != null && local.isRunning()) {
            return local.snapshot();
        }
        if (lockRepository.isLockedForSave(type, workspaceId)) {
            return ProfileSaveStatus.RUNNING_WITHOUT_PROGRESS;
        }
        return local != null ? local.snapshot() : ProfileSaveStatus.IDLE;
    }

    /**
     * Worker side of start. Completing started is what releases the waiting caller, so every path
     * either completes it or finds it already cancelled by the caller.
     */
    private void run(SaveKey key, ProfileSaveTask task, CompletableFuture<ProfileSaveProgress> started) {
        ProfileSaveProgress progress = new ProfileSaveProgress();
        try {
            boolean ran = Boolean.TRUE.equals(transactionTemplate.execute(status -> {
                if (!lockRepository.tryLockForSave(key.type(), key.workspaceId())) {
                    started.complete(null);
                    return false;
                }
                saves.put(key, progress);
                // The caller gave up waiting, so the save is abandoned
                if (!started.complete(progress)) {
                    status.setRollbackOnly();
                    saves.remove(key, progress);
                    return false;
                }
                // The task runs while the transaction that took the lock is still open, and
                // success is recorded only after execute returns.
                runTask(task, progress);
                return true;
            }));
            if (ran) {
                progress.finish(ProfileSaveState.SUCCEEDED);
            }
        } catch (RuntimeException e) {
            log.error("Business alignment profile save failed for {} in workspace {}",
                    key.type(), key.workspaceId(), e);
            started.completeExceptionally(e);
        } finally {
            if (progress.isRunning()) {
                progress.finish(ProfileSaveState.FAILED);
            }
        }
    }

    /**
     * SQLException is wrapped in an unchecked exception so it can leave the TransactionTemplate
     * callback; the callback then rolls the transaction back, and the exception reaches the catch
     * in run.
     */
    private static void runTask(ProfileSaveTask task, ScoringProgress progress) {
        try {
            task.run(progress);
        } catch (SQLException e) {
            throw new SaveTaskFailedException(e);
        }
    }

    /**
     * On timeout, a successful cancel makes the worker abandon the save. A failed cancel means the
     * worker answered in the meantime, so that answer is used. An interrupt restores the thread's
     * flag and also cancels, so a worker that answers later abandons.
     */
    private static ProfileSaveProgress awaitStart(CompletableFuture<ProfileSaveProgress> started)
            throws ProfileSaveUnavailableException {
        try {
            return started.get(START_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            if (started.cancel(false)) {
                throw new ProfileSaveUnavailableException(SAVE_UNAVAILABLE_MESSAGE, e);
            }
            return joinCompleted(started);
        } catch (ExecutionException e) {
            throw new ProfileSaveUnavailableException(SAVE_UNAVAILABLE_MESSAGE, e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            if (started.cancel(false)) {
                throw new ProfileSaveUnavailableException(SAVE_UNAVAILABLE_MESSAGE, e);
            }
            return joinCompleted(started);
        }
    }

    /**
     * Only called once started is already complete, so join does not block; a worker failure is
     * unwrapped from the CompletionException.
     */
    private static ProfileSaveProgress joinCompleted(CompletableFuture<ProfileSaveProgress> started)
            throws ProfileSaveUnavailableException {
        try {
            return started.join();
        } catch (CompletionException e) {
            throw new ProfileSaveUnavailableException(SAVE_UNAVAILABLE_MESSAGE, e.getCause());
        }
    }

    private record SaveKey(OrganisationProfileType type, int workspaceId) {
    }

    private static final class SaveTaskFailedException extends RuntimeException {
        SaveTaskFailedException(SQLException cause) {
            super(cause);
        }
    }
}
