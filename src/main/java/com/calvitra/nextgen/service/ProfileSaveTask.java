/*
 * Unit of profile-save work that reports its scoring progress through the given ScoringProgress.
 */
package com.calvitra.nextgen.service;

import java.sql.SQLException;

@FunctionalInterface
public interface ProfileSaveTask {

	void run(ScoringProgress progress) throws SQLException;
}
