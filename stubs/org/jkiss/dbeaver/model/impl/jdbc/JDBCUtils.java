/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public class JDBCUtils {

    /**
     * Binds the params and gives the first column of the first row, or null when there is no row.
     */
    @SuppressWarnings("unchecked")
    public static <T> T executeQuery(Connection connection, String sql, Object... params) throws SQLException {
        try (PreparedStatement dbStat = prepare(connection, sql, params);
             ResultSet dbResult = dbStat.executeQuery()) {
            return dbResult.next() ? (T) dbResult.getObject(1) : null;
        }
    }

    /**
     * Binds the params and executes; gives the update count.
     */
    public static int executeSQL(Connection connection, String sql, Object... params) throws SQLException {
        try (PreparedStatement dbStat = prepare(connection, sql, params)) {
            dbStat.execute();
            return dbStat.getUpdateCount();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement dbStat = connection.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object param = params[i];
            // java.util.Date is bound as a timestamp
            dbStat.setObject(i + 1, param instanceof Date && !(param instanceof java.sql.Date) ? new Timestamp(((Date) param).getTime()) : param);
        }
        return dbStat;
    }
}
