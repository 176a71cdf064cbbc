package com.renritor.ee.qmdb;

import com.renritor.ent.qmdb.example.QMDBExample;
import com.renritor.ent.qmdb.model.QMDBModel;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;

import org.jkiss.dbeaver.model.qm.meta.QMMSessionInfo;
import org.jkiss.dbeaver.utils.ContentUtils;

/**
 * Plays the host for the tests: one Eclipse runtime a JVM on a scratch workspace, and the plug-in
 * started on a new QMDB for each test that asks.
 */
public final class QMDBTestSupport {

    public static final File WORKSPACE;

    static {
        try {
            WORKSPACE = Files.createTempDirectory("qmdb-workspace").toFile();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private QMDBTestSupport() {
    }

    /**
     * Stops the running model, deletes its database and starts the plug-in again: an empty QMDB.
     */
    public static synchronized QMDBModel startFresh() throws Exception {
        QMDBModel.shutdown();
        ContentUtils.deleteFileRecursive(new File(WORKSPACE, ".metadata/qmdb"));
        QMDBExample.startHost(WORKSPACE);
        return QMDBModel.getInstance();
    }

    /**
     * Opens a session on the scratch database and runs the SQL in it, as the host's SQL editor does.
     */
    public static QMMSessionInfo record(Connection scratch, String... sql) throws SQLException {
        QMMSessionInfo session = QMDBExample.openSession("scratch", scratch);
        for (String query : sql) {
            QMDBExample.execute(session, scratch, query);
        }
        return session;
    }
}
