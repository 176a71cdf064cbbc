/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.ui.search;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.search.ui.ISearchPage;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.widgets.Composite;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.runtime.DBWorkbench;

/**
 * Base of the host's search pages: its state lives in the host's preference store.
 */
public abstract class AbstractSearchPage extends DialogPage implements ISearchPage {

    protected static final Log log = Log.getLog(AbstractSearchPage.class);

    protected ISearchPageContainer container;

    protected AbstractSearchPage(String title) {
        super(title);
    }

    @Override
    public void setContainer(ISearchPageContainer container) {
        this.container = container;
    }

    @Override
    public void createControl(Composite parent) {
        loadState(DBWorkbench.getPlatform().getPreferenceStore());
    }

    @Override
    public boolean performAction() {
        try {
            ISearchQuery query = createQuery();
            saveState(DBWorkbench.getPlatform().getPreferenceStore());
            NewSearchUI.runQueryInBackground(query);
        } catch (DBException e) {
            DBWorkbench.getPlatformUI().showError("Search", "Can't create search query", e);
            return false;
        }
        return true;
    }

    public abstract ISearchQuery createQuery() throws DBException;

    public abstract void loadState(DBPPreferenceStore store);

    public abstract void saveState(DBPPreferenceStore store);
}
