/*
 * Runs every method annotated with AdvisoryLock inside a lock keyed by the current workspace id,
 * so that annotated calls for one workspace wait for each other. A dedicated connection is taken
 * from the data source, the lock is taken and released through a LockingRepository bound to it,
 * and the connection is closed afterwards. The data source comes from AdvisoryLockAspectSetup, so
 * it must be set before any annotated method runs.
 */
package com.calvitra.aspect;

import com.calvitra.common.ContextManager;
import com.calvitra.repository.LockingRepository;

import java.sql.Connection;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;

/**
 * This aspect ensures that methods that require advisory locking are executed within a lock scope for the workspace.
 */
@Aspect
@Slf4j
@Component
public class AdvisoryLockAspect {

    /**
     * Stays null until setDataSource is called, since this aspect takes no constructor arguments.
     */
    private DataSource publicDataSource;

    @Around("@annotation(AdvisoryLock) && execution(@AdvisoryLock * *.*(..))")
    public Object lockMethod(ProceedingJoinPoint pjp) throws Throwable {
        // A context with workspace details must already exist; the lock is keyed by this id alone.
        int workspaceId = ContextManager.getContext().getWorkspaceDetails().getWorkspaceId();

        // Lock and unlock both go through this one connection, so both act on the same session.
        Connection lockConnection = publicDataSource.getConnection();
        LockingRepository lockingRepository = new LockingRepository(lockConnection);

        try {
            // Acquire the advisory lock blocking till we get the lock
            lockingRepository.blockingSessionLock(workspaceId);

            log.info("Got write lock for workspace : {}", workspaceId);
            return pjp.proceed();
        } finally {
            // Runs whether proceed returns or throws, and before the connection is closed.
            try {
                lockingRepository.blockingSessionUnlock(workspaceId);

                log.info("Released write lock for workspace : {}", workspaceId);
            } finally {
                // Close the connection
                lockConnection.close();
            }
        }
    }

    void setDataSource(DataSource publicDataSource) {
        this.publicDataSource = publicDataSource;
    }

}
