/*
 * A single user-administration action passed to UserLeavingService and run after collection
 * hand-over inside its transaction, declaring the checked exceptions such actions may throw.
 */
package com.calvitra.systemadmin.service;

import com.calvitra.common.exception.LicenseException;
import com.calvitra.exception.DatabaseConnectionException;
import com.calvitra.usermanagement.UserManagementException;

import java.sql.SQLException;

import javax.naming.NamingException;

/**
 * Represents a user-administration change applied by {@link UserLeavingService}.
 */
@FunctionalInterface
public interface UserAdminChange {

    void apply() throws SQLException, UserManagementException, LicenseException,
            DatabaseConnectionException, NamingException;
}
