/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.core;

import java.lang.reflect.InvocationTargetException;

import org.jkiss.dbeaver.model.app.DBPPlatformUI;
import org.jkiss.dbeaver.model.runtime.DBRRunnableWithProgress;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;

/**
 * The host's older UI entry point; it does what the platform UI and UIUtils do.
 */
public class DBeaverUI {

    public static DBPPlatformUI getInstance() {
        return DBWorkbench.getPlatformUI();
    }

    public static void runInProgressDialog(DBRRunnableWithProgress runnable) throws InvocationTargetException {
        UIUtils.runInProgressDialog(runnable);
    }
}
