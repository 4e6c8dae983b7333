/*
 * A DataSource over the shared HikariCP pool. The public data source hands out pool connections
 * as they are; a schema-scoped one (the legacy per-folder "folderN" schemas) sets that schema on
 * every connection it hands out.
 */
package com.calvitra.config;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DelegatingDataSource;

public class VTDataSource extends DelegatingDataSource {

    /** Schema set on each connection, or null to keep the pool's schema (public). */
    private final String schema;

    public VTDataSource(DataSource pool) {
        this(pool, null);
    }

    public VTDataSource(DataSource pool, String schema) {
        super(pool);
        this.schema = schema;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return withSchema(super.getConnection());
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return withSchema(super.getConnection(username, password));
    }

    public String getSchema() {
        return schema;
    }

    private Connection withSchema(Connection connection) throws SQLException {
        if (schema != null) {
            connection.setSchema(schema);
        }
        return connection;
    }
}
