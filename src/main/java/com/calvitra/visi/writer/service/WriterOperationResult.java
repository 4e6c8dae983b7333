/*
 * Carries a chat-history outcome: a value when COMPLETED, or the failure when FAILED or UNKNOWN,
 * where UNKNOWN means the commit may have happened.
 */
package com.calvitra.visi.writer.service;

public record WriterOperationResult<T>(Status status, T value, RuntimeException failure) {

    public enum Status { COMPLETED, FAILED, UNKNOWN }

    static <T> WriterOperationResult<T> completed(T value) {
        return new WriterOperationResult<>(Status.COMPLETED, value, null);
    }

    static <T> WriterOperationResult<T> failed(RuntimeException failure) {
        return new WriterOperationResult<>(Status.FAILED, null, failure);
    }

    static <T> WriterOperationResult<T> unknown(RuntimeException failure) {
        return new WriterOperationResult<>(Status.UNKNOWN, null, failure);
    }

    /**
     * UNKNOWN never matches, so an operation that may have committed is never treated as failed by
     * its exception type.
     */
    public boolean failedBecause(Class<? extends RuntimeException> type) {
        return status == Status.FAILED && type.isInstance(failure);
    }
}
