/*
 * Reads and writes installation-wide settings in the system_props table (prop_name, prop_value).
 * Failures are logged and rethrown as SQLException with a fixed message.
 */
package com.calvitra.common.repository;

import com.calvitra.enums.SystemProperties;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

import static com.calvitra.documentstore.db.tables.SystemProps.SYSTEM_PROPS;
import static com.calvitra.utils.CommonUtils.getStackTrace;

@Slf4j
@Repository
@RequiredArgsConstructor
public class SystemPropertiesRepository {

    private final DSLContext dslContext;

    /** The stored value, or null when the property is not set. */
    public String getPropertyValue(SystemProperties property) throws SQLException {
        try {
            return dslContext.select(SYSTEM_PROPS.PROP_VALUE)
                    .from(SYSTEM_PROPS)
                    .where(SYSTEM_PROPS.PROP_NAME.eq(property.toString()))
                    .fetchOne(SYSTEM_PROPS.PROP_VALUE);
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error reading system property " + property);
        }
    }

    /** Inserts the property or replaces its value. */
    public void setPropertyValue(SystemProperties property, String value) throws SQLException {
        try {
            dslContext.insertInto(SYSTEM_PROPS, SYSTEM_PROPS.PROP_NAME, SYSTEM_PROPS.PROP_VALUE)
                    .values(property.toString(), value)
                    .onConflict(SYSTEM_PROPS.PROP_NAME)
                    .doUpdate()
                    .set(SYSTEM_PROPS.PROP_VALUE, value)
                    .execute();
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error setting system property " + property);
        }
    }
}
