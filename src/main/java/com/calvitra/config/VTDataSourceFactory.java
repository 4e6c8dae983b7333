/*
 * Gives the data source of one folder (DataSourceConfig.getFolderDataSource).
 */
package com.calvitra.config;

import javax.sql.DataSource;

@FunctionalInterface
public interface VTDataSourceFactory {

    DataSource getDataSource(int folderId);
}
