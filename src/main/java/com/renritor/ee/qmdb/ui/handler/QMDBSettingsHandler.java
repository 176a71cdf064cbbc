/*
 * Command handler that opens the preferences on the active shell, passing
 * QMDBPreferencePage.PAGE_ID as the only page id, and returns null as its result.
 */
package com.renritor.ee.qmdb.ui.handler;

import com.renritor.ee.qmdb.ui.QMDBPreferencePage;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;
import org.jkiss.dbeaver.ui.UIUtils;

public class QMDBSettingsHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        UIUtils.showPreferencesFor(
            HandlerUtil.getActiveShell(event),
            null,
            new String[]{QMDBPreferencePage.PAGE_ID});
        return null;
    }
}
