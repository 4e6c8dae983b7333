/*
 * Takes and returns template edit locks through the repository, which records the holder's
 * username, and loads the template through ShreddingTemplateService, so callers get it as it
 * stands after locking. lock tries the repository once and reloads the template. If that attempt
 * failed while no holder is shown, it tries once more before reporting the holder it finds. The
 * session cleanup listener calls releaseAllLocksForUser when a user's session ends.
 */
package com.calvitra.shreddingtemplate.service;

import com.calvitra.shreddingtemplate.dto.ShreddingTemplateResponse;
import com.calvitra.shreddingtemplate.exception.ShreddingTemplateErrorCode;
import com.calvitra.shreddingtemplate.exception.ShreddingTemplateLockedException;
import com.calvitra.shreddingtemplate.exception.ShreddingTemplateNotFoundException;
import com.calvitra.shreddingtemplate.repository.ShreddingTemplateRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Application service that locks and unlocks shredding templates for editing.
 *
 * <p>
 * A lock is recorded against the username of its holder.
 */
@Service
@RequiredArgsConstructor
public class ShreddingTemplateLockService {

    private final ShreddingTemplateRepository shreddingTemplateRepository;
    private final ShreddingTemplateService shreddingTemplateService;

    /**
     * Attempts to lock a template for the given user.
     *
     * <p>
     * If the lock is not acquired but the template shows no holder, the lock
     * was released in between and is tried once more.
     *
     * @param id          the template to lock
     * @param workspaceId the workspace the template belongs to
     * @param username    the user taking the lock, recorded as its holder
     * @return the template as loaded after locking it
     * @throws ShreddingTemplateLockedException when another user holds the lock
     */
    public ShreddingTemplateResponse lock(int id, int workspaceId, String username)
            throws ShreddingTemplateNotFoundException, ShreddingTemplateLockedException {
        boolean acquired = shreddingTemplateRepository.lock(id, workspaceId, username);

        // Loaded in both cases: on success it is returned, and on failure its lockedBy tells
        // whether someone else holds the lock.
        ShreddingTemplateResponse template = shreddingTemplateService.getTemplate(id, workspaceId);

        if (acquired) {
            return template;
        }

        if (template.getLockedBy() == null) {
            // A failed attempt with no holder shown means the lock was freed between the attempt
            // and the load, so one retry is made; on success the template is loaded again and
            // returned.
            if (shreddingTemplateRepository.lock(id, workspaceId, username)) {
                return shreddingTemplateService.getTemplate(id, workspaceId);
            }

            // The retry failed too, so the template is reloaded to name whoever took the lock in
            // the meantime.
            template = shreddingTemplateService.getTemplate(id, workspaceId);
        }

        // The holder's username becomes both the exception's message and its lockedBy value, which
        // the advice returns with HTTP 423.
        throw new ShreddingTemplateLockedException(ShreddingTemplateErrorCode.TEMPLATE_LOCKED, template.getLockedBy());
    }

    /**
     * Releases a template lock held by the given user.
     *
     * @param id          the template being released
     * @param workspaceId the workspace the template belongs to
     * @param username    the user returning the lock
     */
    public void unlock(int id, int workspaceId, String username) {
        shreddingTemplateRepository.unlock(id, workspaceId, username);
    }

    /**
     * Releases every template lock held by the user whose session has ended.
     *
     * @param username the user whose session ended
     */
    public void releaseAllLocksForUser(String username) {
        shreddingTemplateRepository.releaseLocksForUser(username);
    }
}
