/*
 * Runs a chat-history function inside a Spring transaction on a deadline executor, and turns its
 * outcome into a completed, failed or unknown result. The caller waits only as long as the shared
 * WriterOperationBudget allows. The worker checks the budget again before and after it binds the
 * connection limits, and a transaction synchronization admits the commit through the same budget.
 * A timed-out or failed call reports FAILED or UNKNOWN depending on whether the budget reached
 * COMMITTING, so the budget's compare-and-set decides any race between commit and deadline.
 */
package com.calvitra.visi.writer.service;

import com.calvitra.visi.writer.repository.VisiWriterConversationRepository;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.LongSupplier;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs chat-history work in a short transaction on a worker, checked against a shared budget.
 * <p>
 * Lock waits are capped at 500ms and statements at 1000ms, never beyond the remaining budget.
 * If a commit has begun and its outcome cannot be known, the result is unknown.
 */
@Component
public class WriterHistoryTransactions {

    static final long LOCK_WAIT_CAP_MILLIS = 500;
    static final long STATEMENT_CAP_MILLIS = 1_000;
    /**
     * Passed on as it is, without being reduced to the remaining budget.
     */
    static final long IDLE_IN_TRANSACTION_MILLIS = 2_000;

    private final TransactionTemplate transactionTemplate;
    private final DataSource dataSource;
    private final VisiWriterConversationRepository repository;
    private final WriterHistoryDeadlineExecutor executor;
    private final LongSupplier clock;

    @Autowired
    public WriterHistoryTransactions(PlatformTransactionManager transactionManager,
                                  @Qualifier("publicDataSource") DataSource dataSource,
                                  VisiWriterConversationRepository repository,
                                  WriterHistoryDeadlineExecutor executor) {
        // The production clock is System::nanoTime, which matches the budget's nanosecond
        // deadline; the second constructor accepts another clock.
        this(new TransactionTemplate(transactionManager), dataSource, repository, executor, System::nanoTime);
    }

    public WriterHistoryTransactions(TransactionTemplate transactionTemplate,
                                  DataSource dataSource,
                                  VisiWriterConversationRepository repository,
                                  WriterHistoryDeadlineExecutor executor,
                                  LongSupplier clock) {
        this.transactionTemplate = transactionTemplate;
        this.dataSource = dataSource;
        this.repository = repository;
        this.executor = executor;
        this.clock = clock;
    }

    public <T> WriterOperationResult<T> run(long budgetMillis,
                                         Function<WriterOperationBudget, T> work) {
        // The budget starts here, so time spent queued on the executor already counts against it.
        WriterOperationBudget budget = new WriterOperationBudget(budgetMillis, clock);
        Future<T> future;
        try {
            future = executor.submit(() -> inTransaction(budget, work));
        } catch (RejectedExecutionException rejected) {
            // A rejected submission is reported as an expired failure; nothing ran, so the outcome
            // is certain.
            return WriterOperationResult.failed(new WriterOperationExpiredException());
        }

        try {
            // The wait equals the budget remaining at this moment, so caller and worker share one
            // deadline.
            return WriterOperationResult.completed(future.get(budget.remainingMillis(),
                    TimeUnit.MILLISECONDS));
        } catch (TimeoutException expired) {
            return afterDeadline(budget, future);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return afterDeadline(budget, future);
        } catch (ExecutionException failed) {
            // Checked causes are wrapped in IllegalStateException, so every result holds a
            // RuntimeException.
            RuntimeException cause = asRuntime(failed.getCause());
            // A failure once commit has begun leaves the outcome unknown.
            return budget.state() == WriterOperationBudget.State.COMMITTING
                    ? WriterOperationResult.unknown(cause)
                    : WriterOperationResult.failed(cause);
        }
    }

    private static <T> WriterOperationResult<T> afterDeadline(WriterOperationBudget budget,
                                                           Future<T> future) {
        // cancel(false) does not interrupt the worker; whether the work may still commit is left
        // to the budget.
        future.cancel(false);
        // expire succeeds only while the state is RUNNING, and then admitCommit fails later so
        // nothing commits; if the state has already left RUNNING, a commit may be under way, so
        // the result is unknown.
        return budget.expire()
                ? WriterOperationResult.failed(new WriterOperationExpiredException())
                : WriterOperationResult.unknown(new WriterOperationExpiredException());
    }

    private <T> T inTransaction(WriterOperationBudget budget,
                                Function<WriterOperationBudget, T> work) {
        // Checked once before the transaction opens and again inside it, because acquiring the
        // transaction spends budget.
        budget.requireRunning();
        return transactionTemplate.execute(status -> {
            budget.requireRunning();
            limitConnection(budget);
            // Registered after the limits are set, so beforeCommit runs admitCommit after the work
            // returns and just before the commit.
            TransactionSynchronizationManager.registerSynchronization(new CommitAdmission(budget));
            return work.apply(budget);
        });
    }

    private void limitConnection(WriterOperationBudget budget) {
        long remaining = budget.remainingMillis();
        // Inside the transaction, DataSourceUtils gives the transaction-bound connection, so the
        // timeout applies to the connection the work uses, and releasing it in finally does not
        // close it.
        Connection connection = DataSourceUtils.getConnection(dataSource);
        try {
            // Socket reads may not outlast the remaining budget.
            connection.setNetworkTimeout(Runnable::run, (int) Math.max(1,
                    Math.min(Integer.MAX_VALUE, remaining)));
        } catch (SQLException failed) {
            throw new CannotGetJdbcConnectionException(
                    "Could not bound the chat history connection", failed);
        } finally {
            DataSourceUtils.releaseConnection(connection, dataSource);
        }
        // Each cap is bounded by the remaining time: with 300ms left, the lock and statement
        // limits are both 300ms; with 5s left, they are 500ms and 1000ms.
        repository.limitWaits(
                Math.min(LOCK_WAIT_CAP_MILLIS, remaining),
                Math.min(STATEMENT_CAP_MILLIS, remaining),
                IDLE_IN_TRANSACTION_MILLIS);
        // Checked again because setting the limits takes time; with no budget left, the work never
        // starts.
        budget.requireRunning();
    }

    private static RuntimeException asRuntime(Throwable failure) {
        return failure instanceof RuntimeException runtime
                ? runtime
                : new IllegalStateException("Chat history operation failed", failure);
    }

    private record CommitAdmission(WriterOperationBudget budget) implements TransactionSynchronization {

        @Override
        public void beforeCommit(boolean readOnly) {
            // A throw here makes Spring roll the transaction back instead of committing, and run
            // receives the exception as an ExecutionException.
            budget.admitCommit();
        }
    }
}
