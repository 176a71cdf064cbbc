/*
 * Builds the search dialog page that finds SQL statements in the recorded query history by text
 * and time range. loadState fills the shared params and the history set from preferences.
 * createControl then builds the text combo from them, and a modify listener keeps
 * params.searchString current and the search button enabled only while the string is non-empty.
 * When a search starts, createQuery records the string in the history, copies the two time editors
 * into params and hands params to SearchQueriesQuery. saveState writes the string, the case flag
 * and the newest history entries back to the store.
 */
package com.renritor.ee.qmdb.ui.search;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.CustomTimeEditor;
import org.jkiss.dbeaver.ui.search.AbstractSearchPage;
import org.jkiss.utils.CommonUtils;

/**
 * Search page
 */
public class SearchQueriesPage extends AbstractSearchPage {

    private static final String PROP_SEARCH_STRING = "search.string";
    private static final String PROP_CASE_SENSITIVE = "search.case-sensitive";
    /**
     * History entries are stored under this key plus a dot and a zero-based index, for example
     * search.query.history.0, search.query.history.1 and so on.
     */
    private static final String PROP_HISTORY = "search.query.history";

    private Combo searchText;
    private CustomTimeEditor fromTime;
    private CustomTimeEditor toTime;

    /**
     * Shared by the controls, createQuery and the state methods, and each created query keeps a
     * reference to this same object and reads it when it runs.
     */
    private SearchQueriesParams params = new SearchQueriesParams();
    /**
     * Insertion-ordered and duplicate-free, so iteration runs oldest first, which saveState relies
     * on to keep the newest entries.
     */
    private Set<String> searchHistory = new LinkedHashSet<>();
    private DBPPreferenceStore store;

    public SearchQueriesPage()
    {
        super("SQL queries search");
    }

    @Override
    public void createControl(Composite parent) {
        super.createControl(parent);
        initializeDialogUnits(parent);

        Composite searchGroup = new Composite(parent, SWT.NONE);
        searchGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
        // The options group added below spans all three columns, so it takes a row of its own
        // under the label and combo.
        searchGroup.setLayout(new GridLayout(3, false));
        setControl(searchGroup);

        UIUtils.createControlLabel(searchGroup, "SQL string");
        searchText = new Combo(searchGroup, SWT.DROP_DOWN);
        searchText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // The combo only shows what params and searchHistory hold at this point, so loadState has
        // to run before createControl for saved values to appear.
        if (params.searchString != null) {
            searchText.setText(params.searchString);
        }
        for (String history : searchHistory) {
            searchText.add(history);
        }
        // Fires for typed text and for text picked from the history drop-down, so params always
        // matches the combo and the button state is re-evaluated on each change.
        searchText.addModifyListener(e -> {
            params.searchString = searchText.getText();
            updateEnablement();
        });

        Composite optionsGroup = new SashForm(searchGroup, SWT.NONE);
        GridLayout layout = new GridLayout(2, true);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        optionsGroup.setLayout(layout);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 3;
        optionsGroup.setLayoutData(gd);

        Composite optionsGroup2 = UIUtils.createControlGroup(optionsGroup, "Settings", 2, GridData.FILL_HORIZONTAL, 0);
        optionsGroup2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING));

        UIUtils.createControlLabel(optionsGroup2, "From time");
        fromTime = new CustomTimeEditor(optionsGroup2, SWT.BORDER, false, false);
        try {
            // Date(0) is the epoch start, so the default range begins before any recorded query. A
            // failing setValue is only logged, and the page is still built.
            fromTime.setValue(new Date(0));
        } catch (DBCException e) {
            log.error("Failed to cast ", e);
        }

        UIUtils.createControlLabel(optionsGroup2, "To time");
        toTime = new CustomTimeEditor(optionsGroup2, SWT.BORDER, false, false);
        try {
            // The upper bound defaults to the moment the page is built.
            toTime.setValue(new Date());
        } catch (DBCException e) {
            log.error("Failed to cast ", e);
        }

        // Sets the initial button state, which is disabled when no search string was loaded.
        updateEnablement();
    }

    @Override
    public SearchQueriesQuery createQuery() throws DBException {
        // A repeated string is neither added again to the set nor to the open combo, and it keeps
        // its original position in the history order.
        if (!searchHistory.contains(params.searchString)) {
            searchHistory.add(params.searchString);
            searchText.add(params.searchString);
        }
        // The editors show whole seconds, so the range takes in the whole "to" second.
        params.fromTime = fromTime.getValue();
        Date to = toTime.getValue();
        // For example, a To value of 10:15:30.000 becomes 10:15:30.999, so queries run during that
        // second still match. An empty editor value stays null.
        params.toTime = to == null ? null : new Date(to.getTime() + 999);
        return SearchQueriesQuery.createQuery(params);
    }

    public void loadState(DBPPreferenceStore store)
    {
        params.searchString = store.getString(PROP_SEARCH_STRING);
        params.caseSensitive = store.getBoolean(PROP_CASE_SENSITIVE);
        // Reads consecutive indexes until the first missing or empty entry, so a gap ends the
        // list. Strings already in the set are not added twice.
        for (int i = 0; ; i++) {
            String historyItem = store.getString(PROP_HISTORY + "." + i);
            if (CommonUtils.isEmpty(historyItem)) {
                break;
            }
            searchHistory.add(historyItem);
        }
        this.store = store;
    }

    public void saveState(DBPPreferenceStore store)
    {
        store.setValue(PROP_SEARCH_STRING, params.searchString);
        store.setValue(PROP_CASE_SENSITIVE, params.caseSensitive);
        int index = 0;
        // For example, with 25 entries the copy is cut to positions 5 through 24 and written under
        // keys 0 to 19. With 3 entries, all of them are written under keys 0 to 2.
        for (String historyItem : new ArrayList<>(searchHistory).subList(Math.max(0, searchHistory.size() - 20), searchHistory.size())) {
            // At most 20 entries are written, indexes 0 to 19: the newest, oldest first.
            store.setValue(PROP_HISTORY + "." + index, historyItem);
            index++;
        }
    }

    protected void updateEnablement() {
        boolean enabled = false;
        if (!CommonUtils.isEmpty(params.searchString)) {
            enabled = true;
        }
        // Enabled only for a non-null, non-empty search string, through the container this page
        // inherits.
        container.setPerformActionEnabled(enabled);
    }

}
