/*
 * Drives the query manager by hand: each SQL argument runs on an in-memory H2 connection inside
 * one session, with a BEGIN event before and an END event after the session and each statement.
 * The plug-in's recorded history is then searched and every hit printed. The static framework and
 * service fields are shared by all methods, so startHost has to run before any event or search and
 * stopHost last. The tests call the same static methods to play the host.
 */
package com.renritor.ent.qmdb.example;

import com.renritor.ee.qmdb.ui.search.SearchQueriesParams;
import com.renritor.ee.qmdb.ui.search.SearchQueriesQuery;
import com.renritor.ee.qmdb.ui.search.SearchQueriesResults;
import com.renritor.ent.qmdb.QMDBActivator;
import com.renritor.ent.qmdb.QMDBPluginService;
import com.renritor.ent.qmdb.QMDBPreferencesInitializer;
import com.renritor.ent.qmdb.model.QMDBQueryRecord;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.internal.runtime.PlatformActivator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.qm.QMMetaEvent;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.model.qm.meta.QMMObject;
import org.jkiss.dbeaver.model.qm.meta.QMMSessionInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMStatementExecuteInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMStatementInfo;
import org.osgi.framework.launch.Framework;

/**
 * The example plays the host: it starts the Eclipse runtime and the plug-in, runs SQL on a scratch
 * database while reporting it to the query manager as the host's SQL editor would, searches the
 * recorded history as the search dialog does, and stops.
 * <p>
 * Arguments: workspace folder, search text, SQL statements.
 */
public class QMDBExample {

    /**
     * Null until the first startHost and again after stopHost; startHost tests it so the Eclipse
     * runtime starts once while the plug-in itself restarts on every call.
     */
    private static Framework framework;
    /**
     * Replaced by every startHost call; stopHost deactivates only the latest one.
     */
    private static QMDBPluginService service;

    public static void main(String[] args) throws Exception {
        // Workspace and search text are required; with zero SQL statements only the session events
        // are sent before the search.
        if (args.length < 2) {
            System.err.println("Usage: QMDBExample <workspace> <search text> <SQL>...");
            System.exit(2);
        }
        startHost(new File(args[0]));
        // The in-memory database lives only while this connection is open; it closes after the
        // session's END event and before the search, which does not use it.
        try (Connection scratch = DriverManager.getConnection("jdbc:h2:mem:scratch")) {
            QMMSessionInfo session = openSession("scratch", scratch);
            for (int i = 2; i < args.length; i++) {
                execute(session, scratch, args[i]);
            }
            closeSession(session);
        }
        // Each hit prints as text, error code, optional message and execute time, e.g. "SELECT 1 |
        // error 0 | 2 ms" for a query that ran without error.
        for (QMDBQueryRecord record : search(args[1])) {
            System.out.println(record.getQueryText() + " | error " + record.getErrorCode() +
                (record.getErrorMessage() == null ? "" : " " + record.getErrorMessage()) + " | " + record.getExecuteTime() + " ms");
        }
        stopHost();
    }

    /**
     * Starts the Eclipse runtime on this workspace (once per JVM), then the plug-in: its
     * activator, its preference defaults and its service.
     */
    public static synchronized void startHost(File workspace) throws Exception {
        if (framework == null) {
            File storage = new File(workspace, ".metadata/.osgi");
            Map<String, String> config = new HashMap<>();
            // Instance area and framework storage live in the workspace; the install area is the
            // JVM's working directory.
            config.put("osgi.instance.area", workspace.getAbsoluteFile().toURI().toString());
            config.put("osgi.install.area", new File(System.getProperty("user.dir")).toURI().toString());
            config.put("org.osgi.framework.storage", storage.getAbsolutePath());
            framework = new EquinoxFactory().newFramework(config);
            framework.start();
            new PlatformActivator().start(framework.getBundleContext());
        }
        // Runs on every call, so QMDBActivator.getDefault() points at this new activator;
        // preference defaults come next and the service is activated last.
        new QMDBActivator().start(framework.getBundleContext());
        new QMDBPreferencesInitializer().initializeDefaultPreferences();
        service = new QMDBPluginService();
        service.activateService();
    }

    /**
     * Undoes startHost in reverse order: service, activator, framework; startHost must have run
     * first, since both fields are used without a null check.
     */
    public static synchronized void stopHost() throws Exception {
        service.deactivateService();
        QMDBActivator.getDefault().stop(framework.getBundleContext());
        framework.stop();
        framework.waitForStop(10_000);
        framework = null;
    }

    /**
     * The container id names the session twice, as id and as "<id> database"; the connection
     * configuration comes from the JDBC metadata's URL and user name.
     */
    public static QMMSessionInfo openSession(String containerId, Connection connection) throws SQLException {
        QMMSessionInfo session = new QMMSessionInfo(containerId, containerId + " database", "Main", "h2",
            new DBPConnectionConfiguration(connection.getMetaData().getURL(), connection.getMetaData().getUserName()),
            System.currentTimeMillis());
        fire(session, QMMetaEvent.Action.BEGIN);
        return session;
    }

    public static void closeSession(QMMSessionInfo session) {
        session.close(System.currentTimeMillis());
        fire(session, QMMetaEvent.Action.END);
    }

    /**
     * Runs the SQL as the host's SQL editor does, reporting the execution's begin and its end
     * with the row count (updated or fetched) or the error.
     */
    public static void execute(QMMSessionInfo session, Connection connection, String sql) {
        // Each call makes a new statement object of purpose USER in this session, so every SQL
        // string becomes an execution of its own.
        QMMStatementInfo statement = new QMMStatementInfo(session, DBCExecutionPurpose.USER, System.currentTimeMillis());
        QMMStatementExecuteInfo execute = new QMMStatementExecuteInfo(statement, sql, System.currentTimeMillis());
        fire(execute, QMMetaEvent.Action.BEGIN);
        long rowCount = 0;
        int errorCode = 0;
        String errorMessage = null;
        try (Statement dbStat = connection.createStatement()) {
            // True when the first result is a result set: its rows are counted by walking it and
            // the fetch span is recorded, e.g. 3 rows give rowCount 3; otherwise the update count
            // is taken, e.g. 2 for an insert of two rows.
            if (dbStat.execute(sql)) {
                long fetchBegin = System.currentTimeMillis();
                try (ResultSet dbResult = dbStat.getResultSet()) {
                    while (dbResult.next()) {
                        rowCount++;
                    }
                }
                execute.endFetch(fetchBegin, System.currentTimeMillis());
            } else {
                rowCount = dbStat.getUpdateCount();
            }
        } catch (SQLException e) {
            // The failure is not rethrown: its vendor code and message go into the END report, and
            // rowCount keeps what was counted, 0 when execute itself failed.
            errorCode = e.getErrorCode();
            errorMessage = e.getMessage();
        }
        execute.endExecute(rowCount, errorCode, errorMessage, System.currentTimeMillis());
        fire(execute, QMMetaEvent.Action.END);
    }

    /**
     * Every event is sent on its own as a one-element list.
     */
    private static void fire(QMMObject object, QMMetaEvent.Action action) {
        QMUtils.fireMetaEvents(List.of(new QMMetaEvent(object, action)));
    }

    /**
     * Searches the history as the search dialog does: a query over the page's parameters, run
     * into its result.
     */
    public static List<QMDBQueryRecord> search(String text) throws Exception {
        // Only the text is set; case sensitivity stays false and both time bounds stay null.
        SearchQueriesParams params = new SearchQueriesParams();
        params.searchString = text;
        SearchQueriesQuery query = SearchQueriesQuery.createQuery(params);
        // The result object is taken before the run, which fills it.
        SearchQueriesResults results = (SearchQueriesResults) query.getSearchResult();
        IStatus status = query.run(new NullProgressMonitor());
        if (!status.isOK()) {
            throw new IllegalStateException(status.getMessage(), status.getException());
        }
        List<QMDBQueryRecord> records = new ArrayList<>();
        // Each element is cast to QMDBQueryRecord; any other element type throws
        // ClassCastException.
        for (Object element : results.getElements()) {
            records.add((QMDBQueryRecord) element);
        }
        return records;
    }
}
