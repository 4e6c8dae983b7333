/*
 * Wraps Spring's thread-bound transaction state and the PlatformTransactionManager for the
 * paragraph reader. The paged read calls requireNoAmbientTransaction before fetching any page.
 * inReadOnlyTransactionIfNone either joins an active transaction or opens, commits or rolls back
 * its own read-only one around the given work.
 */
package com.calvitra.paragraphs;

import java.util.function.Supplier;

import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Reports whether the paragraph reader is executing inside a transaction, refuses connection-releasing
 * reads there, and runs work in a read-only transaction when none is active.
 */
@Component
public class TransactionGate {

    private final PlatformTransactionManager transactionManager;

    public TransactionGate(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    /** True when a Spring-managed transaction (or an active synchronization) is ambient on this thread. */
    public boolean hasAmbientTransaction() {
        // Active synchronization counts too, so a thread with synchronization but no actual
        // transaction is also treated as transactional.
        return TransactionSynchronizationManager.isActualTransactionActive()
                || TransactionSynchronizationManager.isSynchronizationActive();
    }

    /** Throws when called inside an ambient transaction, where a connection cannot be released between pages. */
    public void requireNoAmbientTransaction(String readDescription) {
        // The message names the read through the description the caller passes in.
        if (hasAmbientTransaction()) {
            throw new AmbientTransactionException("A " + readDescription
                    + " releases its connection between pages, which is impossible inside an active transaction: the same connection stays bound until the transaction ends. Move the slow work outside the transaction, or call holdingConnection() to read on the transaction's own connection.");
        }
    }

    /** Runs {@code work} in the active transaction, or else in a new read-only one. */
    public <T> T inReadOnlyTransactionIfNone(Supplier<T> work) {
        // Only an actual transaction is checked here, unlike hasAmbientTransaction.
        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            return work.get();
        }
        // 0 is PROPAGATION_REQUIRED
        DefaultTransactionDefinition definition = new DefaultTransactionDefinition(0);
        // The read-only flag is handed to the transaction manager with the new transaction's
        // definition.
        definition.setReadOnly(true);
        TransactionStatus status = transactionManager.getTransaction(definition);
        try {
            T result = work.get();
            // Commit happens only after work returns normally.
            transactionManager.commit(status);
            return result;
        } catch (RuntimeException | Error e) {
            // Both unchecked exceptions and Errors roll back, then are rethrown unchanged.
            if (!status.isCompleted()) {
                transactionManager.rollback(status);
            }
            throw e;
        }
    }
}
