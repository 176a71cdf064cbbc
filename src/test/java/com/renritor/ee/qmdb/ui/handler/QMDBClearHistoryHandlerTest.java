/*
 * Records three queries containing orders and saves a filter value for one of them, runs the
 * clear-history handler, then checks that the history is empty, that the still open session keeps
 * being recorded and that the saved filter survives.
 */
package com.renritor.ee.qmdb.ui.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.renritor.ee.qmdb.QMDBTestSupport;
import com.renritor.ent.qmdb.example.QMDBExample;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.jkiss.dbeaver.model.qm.meta.QMMSessionInfo;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetViewer;
import org.junit.jupiter.api.Test;

class QMDBClearHistoryHandlerTest {

    @Test
    void clearsHistoryWhileRecordingGoesOn() throws Exception {
        QMDBTestSupport.startFresh();
        try (Connection scratch = DriverManager.getConnection("jdbc:h2:mem:clear")) {
            QMMSessionInfo session = QMDBTestSupport.record(scratch, "SELECT 1 AS orders", "SELECT 2 AS orders", "SELECT 3 AS orders");
            ResultSetViewer.getFilterManager().saveQueryFilterValue("SELECT 1 AS orders", "orders > 0");
            assertEquals(3, QMDBExample.search("orders").size());

            // A one-element array, so the anonymous monitor can note that done was called.
            boolean[] done = new boolean[1];
            new QMDBClearHistoryHandler().run(new VoidProgressMonitor() {
                @Override
                public void done() {
                    done[0] = true;
                }
            });
            assertTrue(done[0]);
            assertTrue(QMDBExample.search("orders").isEmpty());

            QMDBExample.execute(session, scratch, "SELECT 4 AS orders");
            // Recording goes on in the same open session: the new query is found right after the
            // clear.
            assertEquals("SELECT 4 AS orders", QMDBExample.search("orders").get(0).getQueryText());
            // Clearing the history leaves saved filter values in place.
            assertEquals(List.of("orders > 0"), List.copyOf(ResultSetViewer.getFilterManager().getQueryFilterHistory("SELECT 1 AS orders")));
            QMDBExample.closeSession(session);
        }
    }
}
