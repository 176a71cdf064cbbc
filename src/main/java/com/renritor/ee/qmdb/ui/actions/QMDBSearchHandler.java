/*
 * Command handler that opens the workbench search dialog with the SQL queries search page already
 * selected. The page is identified by the class name of SearchQueriesPage.
 */
package com.renritor.ee.qmdb.ui.actions;

import com.renritor.ee.qmdb.ui.search.SearchQueriesPage;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.jkiss.code.Nullable;

/**
 * Opens the search dialog on the SQL queries search page.
 */
public class QMDBSearchHandler extends AbstractHandler {

    @Nullable
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        NewSearchUI.openSearchDialog(
            HandlerUtil.getActiveWorkbenchWindow(event),
            SearchQueriesPage.class.getName());
        // The dialog is opened as a side effect, and the handler has no result value to return.
        return null;
    }
}
