/*
 * Small JDBC helpers that the model uses to look up single values and insert rows with generated
 * ids.
 */
package com.renritor.ent.qmdb.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.jkiss.dbeaver.model.impl.jdbc.JDBCUtils;

public class QMDBUtils {

    public static Long queryLong(Connection session, String sql, Object... params) throws SQLException {
        Number result = JDBCUtils.executeQuery(session, sql, params);
        // A null result from the query passes through as null, which the model's check methods
        // take as "no row yet" and answer with an insert.
        return result == null ? null : result.longValue();
    }

    /**
     * Binds params positionally from index 1 and returns the first generated key, which the
     * statement asks the driver for. A null params array binds nothing.
     */
    public static long executeInsertAutoIncrement(Connection session, String sql, Object... params) throws SQLException {
        try (PreparedStatement stmt = session.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    stmt.setObject(i + 1, params[i]);
                }
            }
            stmt.execute();

            return getGeneratedKey(stmt);
        }
    }

    /**
     * Reads column 1 of the first generated-key row; the cursor is moved once without checking its
     * result.
     */
    public static long getGeneratedKey(PreparedStatement stmt) throws SQLException {
        try (ResultSet idResult = stmt.getGeneratedKeys()) {
            idResult.next();
            return idResult.getLong(1);
        }
    }

    /**
     * Folds each character in as h = 31 * h + c, starting from a fixed seed, and long overflow
     * wraps silently. For example, "a" gives seed * 31 + 97.
     */
    public static long getHashCode(String string) {
        long h = 1125899906842597L; // prime
        int len = string.length();

        for (int i = 0; i < len; i++) {
            h = 31 * h + string.charAt(i);
        }
        return h;
    }
}
