/*
 * Command handler that opens the preferences dialog on the query manager persistence page,
 * parented to the shell of the window that fired the command.
 */
package com.renritor.ee.qmdb.ui.actions;

import com.renritor.ee.qmdb.ui.QMDBPreferencePage;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.ui.UIUtils;

/**
 * Opens the query manager persistence preferences.
 */
public class QMDBSettingsHandler extends AbstractHandler {

    @Nullable
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Only the one page id is passed in the array, and the second argument is given as null.
        UIUtils.showPreferencesFor(
            HandlerUtil.getActiveShell(event),
            null,
            new String[]{QMDBPreferencePage.PAGE_ID});
        return null;
    }
}
