/*
 * PostgreSQL session-level advisory locks keyed by workspace id, on one given connection. Lock
 * and unlock must use the same connection: the lock belongs to that database session.
 */
package com.calvitra.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class LockingRepository {

    private final Connection connection;

    public LockingRepository(Connection connection) {
        this.connection = connection;
    }

    /** Waits until the workspace's lock is free, then takes it. */
    public void blockingSessionLock(int workspaceId) throws SQLException {
        execute("select pg_advisory_lock(?)", workspaceId);
    }

    public void blockingSessionUnlock(int workspaceId) throws SQLException {
        execute("select pg_advisory_unlock(?)", workspaceId);
    }

    private void execute(String sql, int workspaceId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, workspaceId);
            statement.execute();
        }
    }
}
