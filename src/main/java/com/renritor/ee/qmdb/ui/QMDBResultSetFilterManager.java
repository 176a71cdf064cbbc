/*
 * Stores and reads per-query filter history in a table of the query-manager database. Each public
 * method first resolves the query text to a numeric id through the model's event listener. It then
 * runs one parameterized statement against the filter table on the model's connection. Rows are
 * keyed by that id plus a hash of the filter text. All three methods are synchronized on this
 * instance, so calls through one manager run one at a time on the shared connection.
 */
package com.renritor.ee.qmdb.ui;

import static com.renritor.ent.qmdb.QMDBConstants.TABLE_QM_QUERY_FILTER;

import com.renritor.ent.qmdb.model.QMDBEventListener;
import com.renritor.ent.qmdb.model.QMDBModel;
import com.renritor.ent.qmdb.model.QMDBUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetFilterManager;

public class QMDBResultSetFilterManager implements IResultSetFilterManager {

    private static final Log log = Log.getLog(QMDBResultSetFilterManager.class);

    /**
     * Supplies the event listener, the JDBC connection and the physical table name for every
     * statement; the manager keeps no other instance state.
     */
    private final QMDBModel model;

    public QMDBResultSetFilterManager(QMDBModel model) {
        this.model = model;
    }

    @NotNull
    @Override
    public synchronized Collection<String> getQueryFilterHistory(@NotNull String query) throws DBException {
        // Return previous values
        try {
            QMDBEventListener qmHandler = model.getQmHandler();
            // With no listener there is no query id to look up, so an empty history is returned
            // instead of an error.
            if (qmHandler == null) {
                return Collections.emptyList();
            }
            long queryId = qmHandler.getQueryId(query);
            // Only the table name is concatenated into the SQL, and the query id is bound as a
            // parameter; with no ORDER BY, entries come back in whatever order the database
            // returns them.
            try (PreparedStatement dbStat = model.getConnection().prepareStatement("SELECT FILTER_TEXT FROM " + model.getTableName(TABLE_QM_QUERY_FILTER) + " WHERE QUERY_ID=?")) {
                dbStat.setLong(1, queryId);
                try (ResultSet dbResult = dbStat.executeQuery()) {
                    List<String> history = new ArrayList<>();
                    while (dbResult.next()) {
                        history.add(dbResult.getString(1));
                    }
                    return history;
                }
            }
        } catch (SQLException e) {
            // SQL failures surface as DBException to match the method's throws clause, with the
            // original exception kept as the cause.
            throw new DBException("Error getting filter history", e);
        }
    }

    @Override
    public synchronized void saveQueryFilterValue(@NotNull String query, @NotNull String filterValue) throws DBException {
        try {
            QMDBEventListener qmHandler = model.getQmHandler();
            // Without a listener the filter value is simply not recorded, and the caller gets no
            // error.
            if (qmHandler == null) {
                return;
            }
            long queryId = qmHandler.getQueryId(query);
            // A row is identified by query id plus this hash, so the filter text is matched only
            // through its hash.
            long filterHash = QMDBUtils.getHashCode(filterValue);
            // MERGE with a KEY clause updates the row whose QUERY_ID and FILTER_HASH already exist
            // and inserts otherwise, so saving the same filter twice still leaves a single history
            // entry.
            try (PreparedStatement dbStat = model.getConnection().prepareStatement("MERGE INTO " + model.getTableName(TABLE_QM_QUERY_FILTER) + " (QUERY_ID,FILTER_HASH,FILTER_TEXT) KEY (QUERY_ID,FILTER_HASH) VALUES(?,?,?)")) {
                dbStat.setLong(1, queryId);
                dbStat.setLong(2, filterHash);
                dbStat.setString(3, filterValue);
                dbStat.execute();
            }
        } catch (SQLException e) {
            throw new DBException("Error saving filter history", e);
        }
    }

    @Override
    public synchronized void deleteQueryFilterValue(@NotNull String query, String filterValue) throws DBException {
        try {
            QMDBEventListener qmHandler = model.getQmHandler();
            if (qmHandler == null) {
                return;
            }
            long queryId = qmHandler.getQueryId(query);
            long filterHash = QMDBUtils.getHashCode(filterValue);
            // Deletion matches the same id-and-hash pair that the save uses as its key, so the
            // same filter text removes the row the save wrote; if no row matches, nothing is
            // deleted and no error is raised.
            try (PreparedStatement dbStat = model.getConnection().prepareStatement("DELETE FROM " + model.getTableName(TABLE_QM_QUERY_FILTER) + " WHERE QUERY_ID=? AND FILTER_HASH=?")) {
                dbStat.setLong(1, queryId);
                dbStat.setLong(2, filterHash);
                dbStat.execute();
            }
        } catch (SQLException e) {
            throw new DBException("Error deleting filter history", e);
        }
    }
}
