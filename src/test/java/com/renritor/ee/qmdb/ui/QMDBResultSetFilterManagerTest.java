/*
 * Registers the QMDB UI adapter factory for ResultSetViewer on a fresh QMDB and checks the filter
 * manager it adapts to: filter values are saved per query text, listed without duplicates and
 * deleted one by one, and none is served on a non-primary instance. The manager that
 * ResultSetViewer.getFilterManager returns must see and change the same stored values.
 */
package com.renritor.ee.qmdb.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.renritor.ee.qmdb.QMDBTestSupport;

import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IAdapterManager;
import org.eclipse.core.runtime.Platform;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetFilterManager;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetViewer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class QMDBResultSetFilterManagerTest {

    private static final String QUERY = "SELECT * FROM orders";
    private final QMDBUIAdapterFactory factory = new QMDBUIAdapterFactory();
    private IAdapterManager adapterManager;

    @BeforeEach
    void start() throws Exception {
        QMDBTestSupport.startFresh();
        adapterManager = Platform.getAdapterManager();
        // Registered per test and removed in stop with the same factory instance.
        adapterManager.registerAdapters(factory, ResultSetViewer.class);
    }

    @AfterEach
    void stop() {
        adapterManager.unregisterAdapters(factory);
        // Reset in case a test switched to non-primary.
        DBWorkbench.getPlatform().getApplication().setPrimaryInstance(true);
    }

    private IResultSetFilterManager adapter() {
        // A new viewer and a new lookup on each call, so later calls show what earlier adapters
        // stored.
        return adapterManager.getAdapter(new ResultSetViewer(), IResultSetFilterManager.class);
    }

    @Test
    void savesListsAndDeletesFilters() throws Exception {
        IResultSetFilterManager manager = adapter();
        manager.saveQueryFilterValue(QUERY, "id > 1");
        manager.saveQueryFilterValue(QUERY, "id < 5");
        // Saving a value again adds no second entry: two distinct values remain.
        manager.saveQueryFilterValue(QUERY, "id > 1");
        assertEquals(Set.of("id > 1", "id < 5"), Set.copyOf(manager.getQueryFilterHistory(QUERY)));
        assertEquals(2, manager.getQueryFilterHistory(QUERY).size());
        manager.deleteQueryFilterValue(QUERY, "id < 5");
        assertEquals(List.of("id > 1"), List.copyOf(adapter().getQueryFilterHistory(QUERY)));
        assertTrue(manager.getQueryFilterHistory("SELECT never_seen").isEmpty());

        DBWorkbench.getPlatform().getApplication().setPrimaryInstance(false);
        // Once the instance is not primary, no adapter is given.
        assertNull(adapter());
    }

    @Test
    void registeredListenerSharesTheManagersRows() throws Exception {
        IResultSetFilterManager listener = ResultSetViewer.getFilterManager();
        listener.saveQueryFilterValue(QUERY, "id = 7");
        // Values saved through either manager are listed by both.
        adapter().saveQueryFilterValue(QUERY, "id = 8");
        assertEquals(Set.of("id = 7", "id = 8"), Set.copyOf(listener.getQueryFilterHistory(QUERY)));
        assertEquals(Set.copyOf(listener.getQueryFilterHistory(QUERY)), Set.copyOf(adapter().getQueryFilterHistory(QUERY)));
        listener.deleteQueryFilterValue(QUERY, "id = 8");
        assertEquals(List.of("id = 7"), List.copyOf(adapter().getQueryFilterHistory(QUERY)));
    }
}
