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

    /** Replaces the property's value, or inserts the property when it is not set yet. */
    public void setPropertyValue(SystemProperties property, String value) throws SQLException {
        try {
            int updated = dslContext.update(SYSTEM_PROPS)
                    .set(SYSTEM_PROPS.PROP_VALUE, value)
                    .where(SYSTEM_PROPS.PROP_NAME.eq(property.toString()))
                    .execute();
            if (updated == 0) {
                dslContext.insertInto(SYSTEM_PROPS, SYSTEM_PROPS.PROP_NAME, SYSTEM_PROPS.PROP_VALUE)
                        .values(property.toString(), value)
                        .execute();
            }
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error setting system property " + property);
        }
    }
}
