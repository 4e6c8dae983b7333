/*
 * Writes jOOQ records as the CSV that PostgreSQL's COPY ... FROM STDIN WITH (FORMAT csv) reads:
 * one line per record, values in the given field order. NULL is an empty unquoted value; every
 * other value is quoted, so an empty string stays distinct from NULL. Arrays become PostgreSQL
 * array literals and temporal values their ISO form.
 */
package com.calvitra.nextgen.util;

import java.util.List;

import org.jooq.Field;
import org.jooq.Record;

public final class PgCopyCsvWriter {

    private PgCopyCsvWriter() {
    }

    public static String toCsv(List<? extends Record> records, Field<?>[] fields) {
        StringBuilder csv = new StringBuilder();
        for (Record record : records) {
            for (int i = 0; i < fields.length; i++) {
                if (i > 0) {
                    csv.append(',');
                }
                Object value = record.get(fields[i]);
                if (value != null) {
                    csv.append(quote(text(value)));
                }
            }
            csv.append('\n');
        }
        return csv.toString();
    }

    private static String text(Object value) {
        if (value instanceof Object[] array) {
            StringBuilder literal = new StringBuilder("{");
            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    literal.append(',');
                }
                if (array[i] == null) {
                    literal.append("NULL");
                } else {
                    literal.append('"')
                            .append(array[i].toString().replace("\\", "\\\\").replace("\"", "\\\""))
                            .append('"');
                }
            }
            return literal.append('}').toString();
        }
        return value.toString();
    }

    private static String quote(String value) {
        return '"' + value.replace("\"", "\"\"") + '"';
    }
}
