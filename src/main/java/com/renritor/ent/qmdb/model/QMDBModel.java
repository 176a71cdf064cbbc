/*
 * Keeps query-manager history in a database, usually an embedded one, and exposes it to the rest
 * of the plugin through one shared instance. Construction opens the connection, then brings the
 * schema up to the current version and records which install path, product version and workspace
 * this run uses, together with a new run row. After that it creates the event listener and
 * registers it with the result set viewer and the query manager. getConnection follows restarts of
 * the embedded database and makes the listener prepare its statements again. Shutdown unregisters
 * the listener, stamps the run's stop time and closes the database.
 */
package com.renritor.ent.qmdb.model;

import static com.renritor.ent.qmdb.QMDBConstants.*;

import com.renritor.ent.qmdb.QMDBActivator;
import com.renritor.ent.qmdb.server.EmbeddedDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCUtils;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetViewer;
import org.jkiss.dbeaver.utils.ContentUtils;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.IOUtils;

/**
 * Query Manager
 */
public class QMDBModel {

    private static final Log log = Log.getLog(QMDBModel.class);

    /**
     * Created lazily by getInstance and cleared by shutdown, so a getInstance after shutdown
     * builds a new model with a new connection and a new run row.
     */
    private static QMDBModel instance;

    public synchronized static QMDBModel getInstance() {
        if (instance == null) {
            instance = new QMDBModel();
        }
        return instance;
    }

    public synchronized static void shutdown() {
        if (instance != null) {
            instance.shutdownModel();
            instance = null;
        }
    }

    private QMDBEventListener qmHandler;
    private String schemaName;
    private String localHostName;

    /**
     * Row keys from the deployment, version, workspace and run tables, filled by the check steps
     * of initializeSchema and used as foreign keys in the run row.
     */
    private Long deployId;
    private Long versionId;
    private Long workspaceId;
    private Long runId;
    private EmbeddedDatabase embeddedDatabase;
    private Connection dbConnection;

    /**
     * The schema has to be ready before the listener is created and registered. On any failure the
     * connection is closed, and the listener is never created if initializeSchema throws, so
     * getQmHandler then returns null.
     */
    public QMDBModel() {
        log.debug("Opening QMDB connection...");
        openConnection();

        try {
            initializeSchema();

            this.qmHandler = new QMDBEventListener(this);
            ResultSetViewer.registerFilterManager(qmHandler);
            QMUtils.registerMetaListener(qmHandler);

            log.debug("QMDB started");
        } catch (Exception e) {
            log.error("Error initializing QM database schema", e);
            closeConnection();
        }
    }

    public EmbeddedDatabase getEmbeddedDatabase() {
        return embeddedDatabase;
    }

    private void openConnection() {
        QMDBActivator.getDefault().getPreferences().getBoolean(PREF_USE_EMBEDDED_DATABASE);
        // A model opens only one embedded database. If it fails to start, dbConnection stays null,
        // and initializeSchema logs this and returns early.
        if (dbConnection == null) {
            embeddedDatabase = new EmbeddedDatabase("qmdb");
            try {
                embeddedDatabase.start();
                dbConnection = embeddedDatabase.getConnection();
            } catch (DBException e) {
                log.error("Can't start QM embedded database", e);
            }
        }
    }

    /**
     * The listener is unregistered before the run is ended, and the run is ended before the
     * connection closes, because the stop time is written over that connection.
     */
    private void shutdownModel() {
        log.debug("Closing QMDB connection.");

        if (qmHandler != null) {
            qmHandler.dispose();
            ResultSetViewer.registerFilterManager(null);
            QMUtils.unregisterMetaListener(qmHandler);
        }

        try {
            endCurrentRun();
        } catch (SQLException e) {
            log.warn(e);
        }

        closeConnection();

        log.debug("QMDB stopped.");
    }

    private void closeConnection() {
        // With an embedded database the connection is left to its stop call and is not closed
        // here; only a connection without one is closed directly. In both cases the reference is
        // cleared so later calls see no connection.
        if (embeddedDatabase != null) {
            try {
                embeddedDatabase.stop();
            } catch (DBException e) {
                log.warn("Error while stopping QM embedded database", e);
            }
            embeddedDatabase = null;
        } else if (dbConnection != null) {
            try {
                dbConnection.close();
            } catch (SQLException e) {
                log.warn("Error while closing QM Database connection", e);
            }
        }
        dbConnection = null;
    }

    /**
     * Public so it can run again on a live model. The schema name comes from preferences only for
     * a non-embedded database, and a blank value counts as none.
     */
    public void initializeSchema() throws DBException, SQLException, IOException {
        schemaName = QMDBActivator.getDefault().getPreferences().getString(PREF_DATABASE_SCHEMA);
        if (CommonUtils.isEmptyTrimmed(schemaName)) {
            schemaName = null;
        }
        if (embeddedDatabase != null) {
            // No schema for embedded db
            schemaName = null;
        }

        localHostName = InetAddress.getLocalHost().getHostName();

        // getConnection is called here rather than reading the field, so a connection replaced by
        // a restarted embedded database is picked up before the metadata lookup.
        if (getConnection() == null) {
            log.error("No QMDB connection");
            return;
        }

        // Check schema
        boolean created = false;
        // The info table is the marker for the whole schema; if it is missing, the full DDL is
        // run.
        try (ResultSet tablesRS = dbConnection.getMetaData().getTables(
            null,
            schemaName,
            TABLE_QM_INFO,
            null)) {

            if (!tablesRS.next()) {
                // Create new schema
                createSchema();
                created = true;
            }
        }
        checkSchemaVersion();

        log.debug("Check QMDB deployment");

        // Deployment must be resolved before version because the version row stores deployId, and
        // the run row needs all three ids.
        checkDBeaverDeployment();
        checkDBeaverVersion();
        checkDBeaverWorkspace();

        createDBeaverRun();

        // A database truncated under a running model is new: the listener prepares its statements
        // on it and records its open sessions there again.
        if (created && qmHandler != null) {
            qmHandler.prepareStatements();
            qmHandler.recordOpenSessions();
        }
    }

    Long getRunId() {
        return runId;
    }

    public QMDBEventListener getQmHandler() {
        // Goes through getConnection so a replaced connection gets the listener's statements
        // prepared again before anyone uses the handler.
        return getConnection() == null ? null : qmHandler;
    }

    /**
     * Repair and Truncate restart the embedded database, which then holds a new connection: the
     * model takes it and the listener prepares its statements on it again.
     */
    public Connection getConnection() {
        // Connections are compared by identity. Without an embedded database the stored connection
        // is returned unchanged. A failure to prepare statements is logged, and the new connection
        // is still returned.
        Connection current = embeddedDatabase == null ? null : embeddedDatabase.getConnection();
        if (current != null && current != dbConnection) {
            dbConnection = current;
            try {
                if (qmHandler != null) {
                    qmHandler.prepareStatements();
                }
            } catch (SQLException e) {
                log.error("Error preparing QMDB statements", e);
            }
        }
        return dbConnection;
    }

    /**
     * The maintenance of the recorded history, or null with no connection.
     */
    public QMDBMaintenanceController<QMDBModel> getMaintenanceController() {
        if (getConnection() == null) {
            return null;
        }
        // Statements and their events are the history the search finds. Queries stay for the
        // filter history, and connections for the sessions still open.
        return monitor -> {
            // Two units of work, one per table; statements are deleted before events. Each delete
            // fetches the connection again, and an SQL failure is wrapped, so the monitor is left
            // partly advanced.
            monitor.beginTask("Clean QMDB history", 2);
            try {
                monitor.subTask("Delete statements");
                JDBCUtils.executeSQL(getConnection(), "DELETE FROM " + getTableName(TABLE_QM_STATEMENT));
                monitor.worked(1);
                monitor.subTask("Delete events");
                JDBCUtils.executeSQL(getConnection(), "DELETE FROM " + getTableName(TABLE_QM_EVENT));
                monitor.worked(1);
            } catch (SQLException e) {
                throw new DBException("Error cleaning QMDB history", e);
            }
        };
    }

    /**
     * For example, a schema S and table X give "S.X"; with no schema the bare name is used, as it
     * always is for the embedded database.
     */
    public String getTableName(String name) {
        if (schemaName == null) {
            return name;
        } else {
            return schemaName + "." + name;
        }
    }

    /**
     * The DDL is read as a plugin resource, and the stream is closed even if a statement fails.
     */
    private void createSchema() throws IOException, SQLException {
        log.debug("Create new QMDB database");
        InputStream ddlStream = QMDBActivator.getDefault().getResourceStream(DDL_PATH_SCHEMA);
        if (ddlStream == null) {
            throw new IOException("Can't find schema DDL file " + DDL_PATH_SCHEMA);
        }
        try {
            executeScript(ddlStream);
        } finally {
            ContentUtils.close(ddlStream);
        }
    }

    private void dropSchema() throws IOException, SQLException {
        log.debug("Drop previous QMDB database");
        JDBCUtils.executeSQL(dbConnection, "DROP ALL OBJECTS");
    }

    /**
     * The whole script is buffered and split on each ';'. Each trimmed, non-empty piece runs as
     * its own prepared statement, in file order, and the first failure stops the rest.
     */
    private void executeScript(InputStream ddlStream) throws IOException, SQLException {
        ByteArrayOutputStream ddlBuffer = new ByteArrayOutputStream();
        IOUtils.copyStream(ddlStream, ddlBuffer);
        String[] ddl = ddlBuffer.toString().split(";");
        for (String line : ddl) {
            line = line.trim();
            if (!line.isEmpty()) {
                try (PreparedStatement dbStat = dbConnection.prepareStatement(line)) {
                    dbStat.execute();
                }
            }
        }
    }

    /**
     * A stored version above QM_SCHEMA_VERSION falls through both branches, and the schema is left
     * untouched.
     */
    private void checkSchemaVersion() throws SQLException, DBException, IOException {
        Number version = JDBCUtils.executeQuery(dbConnection, "SELECT VERSION FROM " + getTableName(TABLE_QM_INFO));
        // A null version means QM_INFO has no row yet, so the current version is recorded.
        if (version == null) {
            // DB is empty
            JDBCUtils.executeSQL(dbConnection,
                "INSERT INTO " + getTableName(TABLE_QM_INFO) + " (VERSION,UPDATE_TIME) VALUES(?,?)",
                QM_SCHEMA_VERSION,
                new Date());
        } else {
            // Obsolete versions are not upgraded. All objects are dropped and the schema is
            // rebuilt, and the recursive call re-reads the version from the new tables.
            if (version.intValue() <= QM_SCHEMA_OBSOLETE) {
                // Recreate schema
                dropSchema();
                createSchema();
                // After the rebuild the info table is empty, so this call takes the null branch
                // and inserts the current version.
                checkSchemaVersion();
                return;
            } else if (version.intValue() < QM_SCHEMA_VERSION) {
                // Make schema updates step-by-step
                for (int curVer = version.intValue(); curVer < QM_SCHEMA_VERSION; curVer++) {
                    int updateToVer = curVer + 1;
                    InputStream ddlStream = QMDBActivator.getDefault().getResourceStream(DDL_PATH_SCHEMA_UPDATE + updateToVer + ".sql");
                    if (ddlStream != null) {
                        try {
                            executeScript(ddlStream);
                        } catch (Exception e) {
                            // The version stays as it was, so the next start tries the update again.
                            throw new DBException("Error updating QMDB schema from " + curVer + " to " + updateToVer, e);
                        } finally {
                            ContentUtils.close(ddlStream);
                        }
                    }
                }
                // Change schema version
                JDBCUtils.executeSQL(dbConnection,
                    "UPDATE " + getTableName(TABLE_QM_INFO) + " SET VERSION=?,UPDATE_TIME=?",
                    QM_SCHEMA_VERSION,
                    new Date());
            }
        }
    }

    /**
     * Looks up the install location's URL text and reuses an existing row; only a path not seen
     * before inserts a new row with this host name.
     */
    private void checkDBeaverDeployment() throws SQLException {
        String installPath = Platform.getInstallLocation().getURL().toString();

        deployId = QMDBUtils.queryLong(
            dbConnection,
            "SELECT DEPLOY_ID FROM " + getTableName(TABLE_QM_DBEAVER_DEPLOYMENT) + " WHERE INSTALL_PATH=?",
            installPath);
        if (deployId == null) {
            deployId = QMDBUtils.executeInsertAutoIncrement(
                dbConnection,
                "INSERT INTO " + getTableName(TABLE_QM_DBEAVER_DEPLOYMENT) + " (INSTALL_PATH,HOST_NAME,UPDATE_TIME) VALUES(?,?,?)",
                installPath,
                localHostName,
                new Date());
        }
    }

    /**
     * Each distinct product version string gets one row, which records the deployment that first
     * saw it.
     */
    private void checkDBeaverVersion() throws SQLException {
        String versionName = GeneralUtils.getProductVersion().toString();

        versionId = QMDBUtils.queryLong(
            dbConnection,
            "SELECT VERSION_ID FROM " + getTableName(TABLE_QM_DBEAVER_VERSION) + " WHERE VERSION_NAME=?",
            versionName);
        if (versionId == null) {
            versionId = QMDBUtils.executeInsertAutoIncrement(
                dbConnection,
                "INSERT INTO " + getTableName(TABLE_QM_DBEAVER_VERSION) + " (VERSION_NAME,UPDATE_DEPLOY_ID,UPDATE_TIME) VALUES(?,?,?)",
                versionName,
                deployId,
                new Date());
        }
    }

    /**
     * Keyed by the workspace location URL, so opening another workspace with the same install
     * gives a different workspaceId.
     */
    private void checkDBeaverWorkspace() throws SQLException {
        String workspacePath = Platform.getInstanceLocation().getURL().toString();

        workspaceId = QMDBUtils.queryLong(
            dbConnection,
            "SELECT WORKSPACE_ID FROM " + getTableName(TABLE_QM_DBEAVER_WORKSPACE) + " WHERE WORKSPACE_PATH=?",
            workspacePath);
        if (workspaceId == null) {
            workspaceId = QMDBUtils.executeInsertAutoIncrement(
                dbConnection,
                "INSERT INTO " + getTableName(TABLE_QM_DBEAVER_WORKSPACE) + " (WORKSPACE_PATH,UPDATE_TIME) VALUES(?,?)",
                workspacePath,
                new Date());
        }
    }

    /**
     * Every call inserts a fresh row, so each initialization, including a repeated one, starts a
     * new run with the current ids and start time.
     */
    private void createDBeaverRun() throws SQLException {
        runId = QMDBUtils.executeInsertAutoIncrement(
            dbConnection,
            "INSERT INTO " + getTableName(TABLE_QM_DBEAVER_RUN) + " (DEPLOY_ID,VERSION_ID,WORKSPACE_ID,HOST_NAME,START_TIME) VALUES(?,?,?,?,?)",
            deployId,
            versionId,
            workspaceId,
            localHostName,
            new Date()
        );
    }

    private void endCurrentRun() throws SQLException {
        // Without a connection the run's stop time is not written.
        if (dbConnection == null) return;
        JDBCUtils.executeSQL(
            dbConnection,
            "UPDATE " + getTableName(TABLE_QM_DBEAVER_RUN) + " SET STOP_TIME=? WHERE RUN_ID=?",
            new Date(),
            runId
        );
    }

    /**
     * Conditions are appended only for filter values that are set, and parameters are bound below
     * in the same order. A change to one list must be mirrored in the other, or the indexes shift.
     */
    public List<QMDBQueryRecord> searchQueryHistory(DBRProgressMonitor monitor, QMDBQueryFilter filter) throws DBException {
        List<QMDBQueryRecord> results = new ArrayList<>();

        StringBuilder sql = new StringBuilder();
        sql.append(
            "SELECT q.QUERY_ID,q.QUERY_TEXT,s.STATEMENT_PURPOSE,s.ROW_COUNT,s.ERROR_CODE,s.ERROR_MESSAGE,s.EXECUTE_TIME,s.FETCH_TIME,c.DATASOURCE_ID,c.CONTEXT_NAME\n" +
                "FROM ")
            .append(getTableName(TABLE_QM_QUERY)).append(" q, ")
            .append(getTableName(TABLE_QM_STATEMENT)).append(" s, ")
            .append(getTableName(TABLE_QM_EVENT)).append(" e, ")
            .append(getTableName(TABLE_QM_CONNECTION)).append(" c ");
        // An event row is joined to its statement by sharing the same id, and each event links the
        // statement to its connection.
        sql.append("\nWHERE q.QUERY_ID=s.QUERY_ID AND e.EVENT_ID=s.STATEMENT_ID AND c.CONNECTION_ID=e.CONNECTION_ID");
        if (!CommonUtils.isEmpty(filter.getQueryText())) {
            sql.append("\nAND q.QUERY_TEXT LIKE ?");
        }
        if (filter.getFromTime() != null) {
            sql.append("\nAND e.EVENT_TIME >= ?");
        }
        if (filter.getToTime() != null) {
            sql.append("\nAND e.EVENT_TIME <= ?");
        }
        // Emits "LIMIT offset, count". For example, offset 20 and max rows 10 give "LIMIT 20, 10";
        // with no max rows the count is -1, no limit.
        if (filter.getRowOffset() > 0 || filter.getMaxRows() > 0) {
            sql.append("\nLIMIT ").append(filter.getRowOffset()).append(", ").append(filter.getMaxRows() > 0 ? filter.getMaxRows() : -1);
        }
        try (PreparedStatement dbStat = getConnection().prepareStatement(sql.toString())) {
            int paramIndex = 1;
            if (!CommonUtils.isEmpty(filter.getQueryText())) {
                // The text is wrapped in '%' on both sides, so it matches anywhere in the query,
                // and any '%' or '_' it contains acts as a wildcard.
                dbStat.setString(paramIndex++, "%" + filter.getQueryText() + "%");
            }
            if (filter.getFromTime() != null) {
                dbStat.setTimestamp(paramIndex++, new Timestamp(filter.getFromTime().getTime()));
            }
            if (filter.getToTime() != null) {
                dbStat.setTimestamp(paramIndex++, new Timestamp(filter.getToTime().getTime()));
            }
            try (ResultSet dbResult = dbStat.executeQuery()) {
                while (dbResult.next()) {
                    QMDBQueryRecord record = new QMDBQueryRecord();
                    // Only some of the selected columns are copied into the record. getLong and
                    // getInt turn SQL NULL into 0, so a statement without an error reads as error
                    // code 0.
                    record.setQueryId(dbResult.getLong("QUERY_ID"));
                    record.setQueryText(dbResult.getString("QUERY_TEXT"));
                    record.setStatementPurpose(dbResult.getInt("STATEMENT_PURPOSE"));
                    record.setErrorCode(dbResult.getLong("ERROR_CODE"));
                    record.setErrorMessage(dbResult.getString("ERROR_MESSAGE"));
                    record.setExecuteTime(dbResult.getLong("EXECUTE_TIME"));
                    record.setFetchTime(dbResult.getLong("FETCH_TIME"));
                    results.add(record);
                }
            }
        } catch (SQLException e) {
            throw new DBException("Error reading query history", e);
        }
        return results;
    }

}
