/*
 * Records query-manager events into the QM tables and serves result-set filter history from those
 * same tables. Event batches arrive through metaInfoChanged and go to processEvent. Session BEGIN
 * and END events create and close connection rows, while transaction and statement-execute events
 * add event rows, and statement ends also add a statement row. Query texts are stored once and
 * found again by hash plus full-text comparison. Four prepared statements on the model's
 * connection are reused throughout. connectionMap and openSessions share their keys, and every
 * public or package entry point synchronizes on the listener.
 */
package com.renritor.ent.qmdb.model;

import static com.renritor.ent.qmdb.QMDBConstants.*;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCUtils;
import org.jkiss.dbeaver.model.qm.QMMetaEvent;
import org.jkiss.dbeaver.model.qm.QMMetaListener;
import org.jkiss.dbeaver.model.qm.meta.QMMObject;
import org.jkiss.dbeaver.model.qm.meta.QMMSessionInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMStatementExecuteInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMStatementInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMTransactionInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMTransactionSavepointInfo;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetFilterManager;
import org.jkiss.utils.CommonUtils;

public class QMDBEventListener implements QMMetaListener, IResultSetFilterManager {
    private static final Log log = Log.getLog(QMDBEventListener.class);

    private final QMDBModel model;
    /**
     * Finds the candidate QM_QUERY rows that share a hash; getQueryId then compares the full
     * texts.
     */
    private PreparedStatement dbStatQueryRead;
    private PreparedStatement dbStatQueryWrite;
    /**
     * Inserts one QM_EVENT row per recorded event; its generated key becomes a statement's
     * STATEMENT_ID.
     */
    private PreparedStatement dbStatEvent;
    private PreparedStatement dbStatStatement;

    /**
     * Maps the containerId:contextName key to the CONNECTION_ID generated for that session's row.
     * A second session with the same container and context overwrites the entry.
     */
    private Map<String, Long> connectionMap = new HashMap<>();
    /**
     * The open sessions under the same keys, to record them again in a truncated database.
     */
    private Map<String, QMMSessionInfo> openSessions = new HashMap<>();

    /**
     * All four statements are bound to the model's current connection and are closed by dispose().
     */
    public QMDBEventListener(QMDBModel model) throws SQLException {
        this.model = model;
        // The model must already have a connection and tables, since every statement is prepared
        // against them at once.
        prepareStatements();
    }

    /**
     * Prepares the statements again on the model's connection, once the database has restarted.
     */
    synchronized void prepareStatements() throws SQLException {
        this.dbStatQueryRead = model.getConnection().prepareStatement(
            "SELECT QUERY_ID,QUERY_TEXT FROM " + model.getTableName(TABLE_QM_QUERY) + " WHERE QUERY_HASH=?");
        this.dbStatQueryWrite = model.getConnection().prepareStatement(
            "INSERT INTO " + model.getTableName(TABLE_QM_QUERY) + "(QUERY_HASH,QUERY_TEXT) VALUES(?,?)", Statement.RETURN_GENERATED_KEYS);
        this.dbStatEvent = model.getConnection().prepareStatement(
            "INSERT INTO " + model.getTableName(TABLE_QM_EVENT) +
                " (CONNECTION_ID,SOURCE_ID,EVENT_ACTION,EVENT_TYPE,EVENT_TIME) VALUES(?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
        this.dbStatStatement = model.getConnection().prepareStatement(
            "INSERT INTO " + model.getTableName(TABLE_QM_STATEMENT) +
                " (STATEMENT_ID,STATEMENT_PURPOSE,QUERY_ID,ROW_COUNT,ERROR_CODE,ERROR_MESSAGE,EXECUTE_TIME,FETCH_TIME) " +
                "VALUES(?,?,?,?,?,?,?,?)");
    }


    /**
     * A failure closing one statement skips the statements after it and is only logged at debug
     * level.
     */
    public void dispose() {
        try {
            if (dbStatQueryWrite != null) {
                dbStatQueryWrite.close();
            }
            if (dbStatQueryRead != null) {
                dbStatQueryRead.close();
            }
            if (dbStatEvent != null) {
                dbStatEvent.close();
            }
            if (dbStatStatement != null) {
                dbStatStatement.close();
            }
        } catch (SQLException e) {
            log.debug(e);
        }
    }

    @Override
    public synchronized void metaInfoChanged(@NotNull List<QMMetaEvent> events) {
        // Without a connection, the whole batch is dropped rather than kept for later.
        if (model.getConnection() == null) {
            // No connection
            return;
        }
        for (QMMetaEvent event : events) {
            // Each event is handled alone: an SQLException is logged and the loop goes on, so one
            // failed insert does not lose the rest of the batch.
            try {
                processEvent(event);
            } catch (SQLException e) {
                log.debug("QMDB error", e);
            }
        }
    }

    @NotNull
    private static String makeConnectionKey(QMMSessionInfo sessionInfo) {
        return sessionInfo.getContainerId() + ":" + sessionInfo.getContextName();
    }

    /**
     * Matches exact classes rather than instanceof, so a subclass of these types gets -1. The
     * returned value is stored as EVENT_TYPE.
     */
    private int getEventTypeId(QMMObject object) {
        final Class<? extends QMMObject> eventClass = object.getClass();
        if (eventClass == QMMSessionInfo.class) {
            return 1;
        } else if (eventClass == QMMTransactionInfo.class) {
            return 2;
        } else if (eventClass == QMMTransactionSavepointInfo.class) {
            return 3;
        } else if (eventClass == QMMStatementInfo.class) {
            return 4;
        } else if (eventClass == QMMStatementExecuteInfo.class) {
            return 5;
        } else {
            return -1;
        }
    }

    private synchronized void processEvent(QMMetaEvent event) throws SQLException {
        // UPDATE actions are never recorded; for sessions, only BEGIN and END do anything.
        if (event.getAction() == QMMetaEvent.Action.UPDATE) {
            return;
        }
        QMMObject object = event.getObject();
        // Other object types, such as plain QMMStatementInfo and savepoints, fall through and are
        // ignored.
        if (object instanceof QMMSessionInfo) {
            if (event.getAction() == QMMetaEvent.Action.BEGIN) {
                createConnectionInfo((QMMSessionInfo) object);
            } else if (event.getAction() == QMMetaEvent.Action.END) {
                closeConnectionInfo((QMMSessionInfo) object);
            }
        } else if (object instanceof QMMTransactionInfo) {
            // Transactions only get an event row; they have no table of their own.
            createTransactionInfo(event, (QMMTransactionInfo) object, event.getAction() == QMMetaEvent.Action.BEGIN);
        } else if (object instanceof QMMStatementExecuteInfo) {
            createStatementInfo(event, (QMMStatementExecuteInfo) object);
        }
    }

    /**
     * Upserts the data source row by hand, selecting by DATASOURCE_ID and then inserting or
     * updating. It then inserts a new QM_CONNECTION row tagged with the current run id and
     * remembers the row under the session key. recordOpenSessions reuses this method, which is why
     * it also writes openSessions.
     */
    private void createConnectionInfo(QMMSessionInfo sessionInfo) throws SQLException {
        Long runId = model.getRunId();
        String dsName = JDBCUtils.executeQuery(model.getConnection(),
            "SELECT NAME  FROM " + model.getTableName(TABLE_QM_DATASOURCE) + " WHERE DATASOURCE_ID=?",
            sessionInfo.getContainerId());
        // No name found means the data source is new here, so it is inserted; otherwise its name,
        // URL, driver and update time are refreshed.
        if (dsName == null) {
            JDBCUtils.executeSQL(model.getConnection(),
                "INSERT INTO " + model.getTableName(TABLE_QM_DATASOURCE) +
                    " (DATASOURCE_ID,NAME,URL,DRIVER,UPDATE_TIME) VALUES(?,?,?,?,?)",
                sessionInfo.getContainerId(),
                sessionInfo.getContainerName(),
                CommonUtils.notEmpty(sessionInfo.getConnectionConfiguration().getUrl()),
                sessionInfo.getDriverId(),
                new Date());
        } else {
            JDBCUtils.executeSQL(model.getConnection(),
                "UPDATE " + model.getTableName(TABLE_QM_DATASOURCE) +
                    " SET NAME=?,URL=?,DRIVER=?,UPDATE_TIME=? WHERE DATASOURCE_ID=?",
                sessionInfo.getContainerName(),
                CommonUtils.notEmpty(sessionInfo.getConnectionConfiguration().getUrl()),
                sessionInfo.getDriverId(),
                new Date(),
                sessionInfo.getContainerId());
        }
        long connectionId = QMDBUtils.executeInsertAutoIncrement(model.getConnection(),
            "INSERT INTO " + model.getTableName(TABLE_QM_CONNECTION) +
                " (RUN_ID,DATASOURCE_ID,CONTEXT_NAME,CONNECTION_USER,CONNECT_TIME) VALUES(?,?,?,?,?)",
            runId,
            sessionInfo.getContainerId(),
            CommonUtils.notEmpty(sessionInfo.getContextName()),
            CommonUtils.notEmpty(sessionInfo.getConnectionConfiguration().getUserName()),
            new Date());
        // A repeated BEGIN under the same key replaces the stored id and session.
        connectionMap.put(makeConnectionKey(sessionInfo), connectionId);
        openSessions.put(makeConnectionKey(sessionInfo), sessionInfo);
    }

    /**
     * Inserts a new connection row for each open session, once the database has been truncated.
     */
    synchronized void recordOpenSessions() throws SQLException {
        // Iterates over a copy because createConnectionInfo writes to openSessions during the
        // loop. Each open session gets a fresh connection row, and connectionMap is pointed at it.
        for (QMMSessionInfo sessionInfo : new ArrayList<>(openSessions.values())) {
            createConnectionInfo(sessionInfo);
        }
    }

    private void closeConnectionInfo(QMMSessionInfo sessionInfo) throws SQLException {
        Long connectionId = connectionMap.get(makeConnectionKey(sessionInfo));
        // An END whose key was never recorded only logs and changes nothing.
        if (connectionId == null) {
            log.debug("Can't find QMDB connection info " + sessionInfo.getContainerId() + " for close");
            return;
        }
        JDBCUtils.executeSQL(model.getConnection(),
            "UPDATE " + model.getTableName(TABLE_QM_CONNECTION) +
                " SET DISCONNECT_TIME=? WHERE CONNECTION_ID=?",
            new Date(),
            connectionId);

        // Once both entries are removed, later events for this session find no id and are not
        // recorded.
        connectionMap.remove(makeConnectionKey(sessionInfo));
        openSessions.remove(makeConnectionKey(sessionInfo));
    }

    /**
     * Returns the generated event id, or -1 without writing anything when the session has no
     * connection row.
     */
    private long createEventInfo(QMMetaEvent event, QMMSessionInfo sessionInfo) throws SQLException {
        Long connectionId = connectionMap.get(makeConnectionKey(sessionInfo));
        if (connectionId == null) {
            log.debug("Can't find QMDB connection info " + sessionInfo.getContainerId() + " for event " + event.getAction());
            return -1;
        }
        dbStatEvent.setLong(1, connectionId);
        // SOURCE_ID is always written as null.
        dbStatEvent.setNull(2, Types.VARCHAR);
        // Stores the enum ordinal, so reordering QMMetaEvent.Action would change what existing
        // rows mean.
        dbStatEvent.setInt(3, event.getAction().ordinal());
        dbStatEvent.setInt(4, getEventTypeId(event.getObject()));
        // EVENT_TIME is the object's open time, not the moment this event was handled.
        dbStatEvent.setTimestamp(5, new Timestamp(event.getObject().getOpenTime()));
        dbStatEvent.execute();
        return QMDBUtils.getGeneratedKey(dbStatEvent);
    }

    private void createTransactionInfo(QMMetaEvent event, QMMTransactionInfo transactionInfo, boolean start) throws SQLException {
        createEventInfo(event, transactionInfo.getSession());
    }

    /**
     * An event row is written and the query text is registered for both BEGIN and END. A
     * QM_STATEMENT row is written only at END, with STATEMENT_ID taken from that END event's id, and
     * not at all when the session has no connection row, so no event was written.
     */
    private void createStatementInfo(QMMetaEvent event, QMMStatementExecuteInfo executeInfo) throws SQLException {
        long eventId = createEventInfo(event, executeInfo.getStatement().getSession());
        long queryId = getQueryId(executeInfo.getQueryString());

        if (event.getAction() == QMMetaEvent.Action.END && eventId != -1) {
            dbStatStatement.setLong(1, eventId);
            dbStatStatement.setInt(2, executeInfo.getStatement().getPurpose().ordinal());
            dbStatStatement.setLong(3, queryId);
            dbStatStatement.setLong(4, executeInfo.getRowCount());
            dbStatStatement.setInt(5, executeInfo.getErrorCode());
            if (CommonUtils.isEmpty(executeInfo.getErrorMessage())) {
                dbStatStatement.setNull(6, Types.VARCHAR);
            } else {
                dbStatStatement.setString(6, executeInfo.getErrorMessage());
            }
            // Close minus open time, cast to int; for example, open 1000 and close 1250 give 250.
            dbStatStatement.setInt(7, (int)(executeInfo.getCloseTime() - executeInfo.getOpenTime()));
            long fetchEndTime = executeInfo.getFetchEndTime();
            // Zero when no fetch end was set; otherwise end minus begin, so 1300 and 1260 give 40.
            dbStatStatement.setInt(8, (int)(fetchEndTime > 0 ? fetchEndTime - executeInfo.getFetchBeginTime() : 0));
            dbStatStatement.execute();
        }
    }

    /**
     * Hash lookup first, then an exact text comparison among the matches, since different texts
     * can share a hash. The first exact match's id is returned; otherwise the text is inserted and
     * its generated id returned. Repeated calls with one text therefore share a single QM_QUERY
     * row.
     */
    public synchronized long getQueryId(String query) throws SQLException {
        long hashCode = QMDBUtils.getHashCode(query);
        dbStatQueryRead.setLong(1, hashCode);
        try (ResultSet dbResult = dbStatQueryRead.executeQuery()) {
            while (dbResult.next()) {
                String storedText = dbResult.getString(2);
                if (storedText.equals(query)) {
                    return dbResult.getLong(1);
                }
            }
        }
        dbStatQueryWrite.setLong(1, hashCode);
        dbStatQueryWrite.setString(2, query);
        dbStatQueryWrite.execute();
        return QMDBUtils.getGeneratedKey(dbStatQueryWrite);
    }

    @NotNull
    @Override
    public synchronized Collection<String> getQueryFilterHistory(@NotNull String query) throws DBException {
        try {
            long queryId = getQueryId(query);

            try (PreparedStatement dbStat = model.getConnection().prepareStatement(
                "SELECT FILTER_TEXT FROM " + model.getTableName(TABLE_QM_QUERY_FILTER) + " WHERE QUERY_ID=?")) {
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
            throw new DBException("Error getting filter history", e);
        }
    }

    @Override
    public synchronized void saveQueryFilterValue(@NotNull String query, @NotNull String filterValue) throws DBException {
        try {
            long queryId = getQueryId(query);
            long filterHash = QMDBUtils.getHashCode(filterValue);

            // MERGE with KEY (QUERY_ID,FILTER_HASH) updates the row for that pair if it exists and
            // inserts otherwise, so saving one filter twice keeps a single row.
            try (PreparedStatement dbStat = model.getConnection().prepareStatement(
                "MERGE INTO " + model.getTableName(TABLE_QM_QUERY_FILTER) +
                    " (QUERY_ID,FILTER_HASH,FILTER_TEXT) " +
                    "KEY (QUERY_ID,FILTER_HASH) VALUES(?,?,?)")) {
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
            // As with saving, an unknown query text is registered before the delete runs.
            long queryId = getQueryId(query);
            long filterHash = QMDBUtils.getHashCode(filterValue);

            try (PreparedStatement dbStat = model.getConnection().prepareStatement(
                "DELETE FROM " + model.getTableName(TABLE_QM_QUERY_FILTER) + " WHERE QUERY_ID=? AND FILTER_HASH=?")) {
                dbStat.setLong(1, queryId);
                dbStat.setLong(2, filterHash);
                dbStat.execute();
            }
        } catch (SQLException e) {
            throw new DBException("Error deleting filter history", e);
        }

    }
}
