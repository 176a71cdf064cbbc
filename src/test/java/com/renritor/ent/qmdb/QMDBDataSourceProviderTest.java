/*
 * Checks the data source the provider opens over the embedded QM database. After two statements
 * are recorded through a scratch H2 connection, every connection purpose gets the same connection
 * object, releasing it leaves it open, and QM_QUERY holds the recorded queries. Then, with the
 * model shut down and a plain file where the data folder goes, the database doesn't start and
 * getConnection throws a DBCException with a fixed message. startFresh runs in a finally block, so
 * later tests get a working host whatever happens.
 */
package com.renritor.ent.qmdb;

import static org.junit.jupiter.api.Assertions.*;

import com.renritor.ee.qmdb.QMDBTestSupport;
import com.renritor.ent.qmdb.example.QMDBExample;
import com.renritor.ent.qmdb.model.QMDBModel;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.qm.meta.QMMSessionInfo;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.utils.ContentUtils;
import org.junit.jupiter.api.Test;

class QMDBDataSourceProviderTest {

    private final DBPDataSourceContainer container = new DBPDataSourceContainer("qmdb", "QMDB");

    @Test
    void opensQueriesAndClosesTheEmbeddedDatabase() throws Exception {
        QMDBTestSupport.startFresh();
        try (Connection scratch = DriverManager.getConnection("jdbc:h2:mem:datasource")) {
            // Two recorded statements, so QM_QUERY counts 2 below.
            QMMSessionInfo session = QMDBTestSupport.record(scratch, "SELECT 'qmdb' FROM DUAL", "SELECT 'qmdb', 2 FROM DUAL");

            DBPDataSource dataSource = new QMDBDataSourceProvider().openDataSource(new VoidProgressMonitor(), container);
            Connection connection = dataSource.getConnection(new VoidProgressMonitor(), "SQL Editor");
            // One shared connection serves every purpose.
            assertSame(connection, dataSource.getConnection(new VoidProgressMonitor(), "Metadata"));
            try (Statement dbStat = connection.createStatement(); ResultSet dbResult = dbStat.executeQuery("SELECT COUNT(*) FROM QM_QUERY")) {
                assertTrue(dbResult.next());
                assertEquals(2, dbResult.getInt(1));
            }
            dataSource.releaseConnection(connection, "SQL Editor");
            // Releasing doesn't close the shared connection, which later calls still need.
            assertFalse(connection.isClosed());

            QMDBExample.execute(session, scratch, "SELECT 'qmdb', 3 FROM DUAL");
            // All three recorded texts contain "qmdb".
            assertEquals(3, QMDBExample.search("qmdb").size());
            QMDBExample.closeSession(session);
        }

        // A file where the data folder belongs: the embedded database can't start
        QMDBModel.shutdown();
        File dataFolder = new File(QMDBTestSupport.WORKSPACE, ".metadata/qmdb");
        ContentUtils.deleteFileRecursive(dataFolder);
        // The folder was deleted first, so createNewFile returns true only when the file is really
        // made.
        assertTrue(dataFolder.createNewFile());
        try {
            assertNull(QMDBModel.getInstance().getEmbeddedDatabase());
            // Opening still succeeds; the failure only surfaces on getConnection.
            DBPDataSource down = new QMDBDataSourceProvider().openDataSource(new VoidProgressMonitor(), container);
            DBCException error = assertThrows(DBCException.class, () -> down.getConnection(new VoidProgressMonitor(), "Main"));
            assertEquals("QM embedded database is down", error.getMessage());
        } finally {
            QMDBTestSupport.startFresh();
        }
    }
}
