/*
 * Builds the search page under a plain shell with a proxy container that notes whether Search is
 * enabled. Tests check that a query made from the page finds recorded statements, honours the time
 * range and can be rerun, that Search is disabled without text, and that searched texts are saved
 * to the preference store once each, a newly opened page loading at most 20 of them.
 */
package com.renritor.ee.qmdb.ui.search;

import static org.junit.jupiter.api.Assertions.*;

import com.renritor.ee.qmdb.QMDBTestSupport;
import com.renritor.ent.qmdb.example.QMDBExample;
import com.renritor.ent.qmdb.model.QMDBQueryRecord;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.qm.meta.QMMSessionInfo;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SearchQueriesPageTest {

    /**
     * Written by the proxy container on every setPerformActionEnabled call.
     */
    private final boolean[] enabled = new boolean[1];
    private DBPPreferenceStore store;
    private Shell shell;

    @BeforeAll
    static void startHost() throws Exception {
        // One fresh QMDB for the whole class; history recorded by one test stays for the others.
        QMDBTestSupport.startFresh();
    }

    @BeforeEach
    void setUp() {
        store = DBWorkbench.getPlatform().getPreferenceStore();
        // Clears the saved search text and the first history entry, so each page starts with no
        // text.
        store.setValue("search.string", null);
        store.setValue("search.query.history.0", null);
        shell = new Shell();
    }

    @AfterEach
    void tearDown() {
        shell.dispose();
    }

    /** Plays the search dialog: the page built under a shell, its container recording Search's state. */
    private SearchQueriesPage openPage() {
        SearchQueriesPage page = new SearchQueriesPage();
        // The proxy records the enabled flag and answers every other container call with null.
        page.setContainer((ISearchPageContainer) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ISearchPageContainer.class}, (p, m, a) -> {
                if (m.getName().equals("setPerformActionEnabled")) {
                    enabled[0] = (Boolean) a[0];
                }
                return null;
            }));
        page.createControl(new Composite(shell, 0));
        return page;
    }

    private static Combo combo(SearchQueriesPage page) {
        // The second child of the page's control is the search-text combo.
        return (Combo) ((Composite) page.getControl()).getChildren()[1];
    }

    /** Presses Search as the dialog does through performAction: the query made, then the state saved. */
    private SearchQueriesQuery search(SearchQueriesPage page, String text) throws Exception {
        combo(page).setText(text);
        SearchQueriesQuery query = page.createQuery();
        page.saveState(store);
        return query;
    }

    @Test
    void searchFindsRecordedQueries() throws Exception {
        try (Connection scratch = DriverManager.getConnection("jdbc:h2:mem:search")) {
            scratch.createStatement().execute("CREATE TABLE orders(id INT)");
            // The table was created with a plain statement, so no event reports it; SELECT 1 lacks
            // the text orders, so two of the three recorded queries match, and sorting removes any
            // dependence on hit order.
            QMMSessionInfo session = QMDBTestSupport.record(scratch,
                "SELECT * FROM orders", "SELECT id FROM orders WHERE id = 1", "SELECT 1");
            QMDBExample.closeSession(session);
        }
        SearchQueriesPage page = openPage();
        combo(page).setText("orders");
        assertTrue(enabled[0]);
        SearchQueriesQuery query = page.createQuery();
        SearchQueriesResults result = (SearchQueriesResults) query.getSearchResult();
        for (int run = 0; run < 2; run++) {
            // Search Again reruns the query into the same result.
            assertTrue(query.run(new NullProgressMonitor()).isOK());
            // Both runs must give the same two hits, not four.
            assertEquals(List.of("SELECT * FROM orders", "SELECT id FROM orders WHERE id = 1"),
                Arrays.stream(result.getElements()).map(e -> ((QMDBQueryRecord) e).getQueryText()).sorted().toList());
        }
        // A range that ends before the queries ran finds none of them.
        Control[] times = ((Composite) ((Composite) ((Composite) page.getControl()).getChildren()[2]).getChildren()[0]).getChildren();
        ((Text) times[3]).setText("2000-01-01 00:00:00");
        // Made from the page after the fourth control of its time area was set to a moment in
        // 2000.
        SearchQueriesQuery before = page.createQuery();
        SearchQueriesResults none = (SearchQueriesResults) before.getSearchResult();
        assertTrue(before.run(new NullProgressMonitor()).isOK());
        assertEquals(0, none.getElements().length);
    }

    @Test
    void searchIsDisabledWithoutText() {
        SearchQueriesPage page = openPage();
        assertFalse(enabled[0]);
        combo(page).setText("orders");
        // Emptying the text disables Search again.
        combo(page).setText("");
        assertFalse(enabled[0]);
    }

    @Test
    void historyIsSavedOnceEachAndAtMostTwenty() throws Exception {
        SearchQueriesPage page = openPage();
        search(page, "orders");
        // The same text twice leaves one combo item.
        search(page, "orders");
        assertArrayEquals(new String[] {"orders"}, combo(page).getItems());

        SearchQueriesPage second = openPage();
        // A new page restores the last searched text, with Search already enabled.
        assertEquals("orders", combo(second).getText());
        assertTrue(enabled[0]);
        search(second, "orders");
        assertArrayEquals(new String[] {"orders"}, combo(second).getItems());
        for (int i = 0; i < 25; i++) {
            search(second, "query " + i);
        }
        // The open page lists all 26 texts, orders and query 0 to 24, while a page opened
        // afterwards loads only 20 from the store.
        assertEquals(26, combo(second).getItemCount());
        assertEquals(20, combo(openPage()).getItemCount());
    }
}
