/*
 * Tests recording into the QM database and its survival across restarts. Statements run on scratch
 * H2 connections through QMDBTestSupport.record; results are read with search and with SQL on the
 * model's own connection. restart deactivates the plugin service and starts the host on the same
 * workspace, so recorded data stays while run rows grow. The second test checks that events from a
 * session never opened are dropped and that a stored schema version of 3 is rebuilt on restart.
 */
package com.renritor.ent.qmdb;

import static org.junit.jupiter.api.Assertions.*;

import com.renritor.ee.qmdb.QMDBTestSupport;
import com.renritor.ent.qmdb.example.QMDBExample;
import com.renritor.ent.qmdb.model.QMDBModel;
import com.renritor.ent.qmdb.model.QMDBQueryRecord;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCUtils;
import org.jkiss.dbeaver.model.qm.meta.QMMSessionInfo;
import org.junit.jupiter.api.Test;

class QMDBPluginServiceTest {

    /**
     * Returns the first column of the first row as a Number; also used for ROW_COUNT and VERSION,
     * not only counts.
     */
    private static Number count(String sql, Object... params) throws Exception {
        return JDBCUtils.executeQuery(QMDBModel.getInstance().getConnection(), sql, params);
    }

    /**
     * No startFresh here, so the stored data and run history carry over.
     */
    private static void restart() throws Exception {
        new QMDBPluginService().deactivateService();
        QMDBExample.startHost(QMDBTestSupport.WORKSPACE);
    }

    @Test
    void recordsSessionsAndStatementsAcrossRuns() throws Exception {
        QMDBTestSupport.startFresh();
        try (Connection scratch = DriverManager.getConnection("jdbc:h2:mem:start")) {
            QMMSessionInfo session = QMDBTestSupport.record(scratch, "CREATE TABLE orders(id INT)",
                "INSERT INTO orders VALUES (1)", "SELECT * FROM orders", "SELECT * FROM missing_table");
            QMDBExample.closeSession(session);
        }
        List<QMDBQueryRecord> found = QMDBExample.search("orders");
        // Three texts contain "orders": create, insert and the first select; the failing select
        // does not.
        assertEquals(3, found.size());
        assertEquals(1, count("SELECT s.ROW_COUNT FROM QM_STATEMENT s JOIN QM_QUERY q ON q.QUERY_ID=s.QUERY_ID WHERE q.QUERY_TEXT=?",
            "INSERT INTO orders VALUES (1)").intValue());
        QMDBQueryRecord failed = QMDBExample.search("missing_table").get(0);
        assertNotEquals(0, failed.getErrorCode());
        // H2 upper-cases unquoted identifiers, hence "MISSING_TABLE" in the message.
        assertTrue(failed.getErrorMessage().contains("MISSING_TABLE"));
        // Closing the session stamps DISCONNECT_TIME on its connection row.
        assertNotNull(JDBCUtils.executeQuery(QMDBModel.getInstance().getConnection(), "SELECT DISCONNECT_TIME FROM QM_CONNECTION"));

        restart();
        try (Connection scratch = DriverManager.getConnection("jdbc:h2:mem:start")) {
            QMMSessionInfo session = QMDBTestSupport.record(scratch, "SELECT * FROM orders", "DELETE FROM orders");
            QMDBExample.closeSession(session);
        }
        // 3 earlier plus 2 new; search returns every execution, while QM_QUERY keeps one row per
        // distinct text, so the repeated select is stored once.
        assertEquals(5, QMDBExample.search("orders").size());
        assertEquals(1, count("SELECT COUNT(*) FROM QM_QUERY WHERE QUERY_TEXT=?", "SELECT * FROM orders").intValue());
        // A restart on the same workspace adds no second deployment, version or workspace row.
        assertEquals(1, count("SELECT COUNT(*) FROM QM_DBEAVER_DEPLOYMENT").intValue());
        assertEquals(1, count("SELECT COUNT(*) FROM QM_DBEAVER_VERSION").intValue());
        assertEquals(1, count("SELECT COUNT(*) FROM QM_DBEAVER_WORKSPACE").intValue());
        // Only the current run lacks a stop time.
        assertEquals(1, count("SELECT COUNT(*) FROM QM_DBEAVER_RUN WHERE STOP_TIME IS NULL").intValue());
        restart();
        // Three runs: the first, and one after each restart; the two finished ones are stopped.
        assertEquals(3, count("SELECT COUNT(*) FROM QM_DBEAVER_RUN").intValue());
        assertEquals(2, count("SELECT COUNT(*) FROM QM_DBEAVER_RUN WHERE STOP_TIME IS NOT NULL").intValue());
    }

    @Test
    void obsoleteSchemaIsRebuiltAndUnknownSessionEventsIgnored() throws Exception {
        QMDBTestSupport.startFresh();
        try (Connection scratch = DriverManager.getConnection("jdbc:h2:mem:rebuild")) {
            QMMSessionInfo session = QMDBTestSupport.record(scratch, "SELECT 1");
            // This session never went through record, so its statements below are not stored.
            QMMSessionInfo unknown = new QMMSessionInfo("unknown", "unknown", "Main", "h2",
                new DBPConnectionConfiguration("jdbc:h2:mem:unknown", "sa"), 0);
            QMDBExample.execute(unknown, scratch, "SELECT 2");
            QMDBExample.execute(unknown, scratch, "SELECT 3");
            // Only "SELECT 1" from the known session is counted.
            assertEquals(1, count("SELECT COUNT(*) FROM QM_STATEMENT").intValue());
            QMDBExample.closeSession(unknown);
            // Closing the unknown session leaves the known connection's disconnect time unset.
            assertNull(JDBCUtils.executeQuery(QMDBModel.getInstance().getConnection(), "SELECT DISCONNECT_TIME FROM QM_CONNECTION"));
            QMDBExample.closeSession(session);
        }
        // An older version makes the next start rebuild the schema.
        JDBCUtils.executeSQL(QMDBModel.getInstance().getConnection(), "UPDATE QM_INFO SET VERSION=?", 3);
        restart();
        // The rebuild writes version 6, drops the recorded queries and keeps only the new run.
        assertEquals(6, count("SELECT VERSION FROM QM_INFO").intValue());
        assertEquals(0, count("SELECT COUNT(*) FROM QM_QUERY").intValue());
        assertEquals(1, count("SELECT COUNT(*) FROM QM_DBEAVER_RUN").intValue());
    }
}
