/*
 * Opens a connection on one folder's data source; the caller closes it.
 */
package com.calvitra.config;

import java.sql.Connection;
import java.sql.SQLException;

@FunctionalInterface
public interface VTDataSourceConnectionFactory {

    Connection getConnection(int folderId) throws SQLException;
}
