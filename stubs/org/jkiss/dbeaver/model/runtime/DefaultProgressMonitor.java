/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.runtime;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Passes the work on to an Eclipse progress monitor.
 */
public class DefaultProgressMonitor implements DBRProgressMonitor {

    private final IProgressMonitor nestedMonitor;

    public DefaultProgressMonitor(IProgressMonitor nestedMonitor) {
        this.nestedMonitor = nestedMonitor;
    }

    @Override
    public void beginTask(String name, int totalWork) {
        nestedMonitor.beginTask(name, totalWork);
    }

    @Override
    public void subTask(String name) {
        nestedMonitor.subTask(name);
    }

    @Override
    public void worked(int work) {
        nestedMonitor.worked(work);
    }

    @Override
    public void done() {
        nestedMonitor.done();
    }

    @Override
    public boolean isCanceled() {
        return nestedMonitor.isCanceled();
    }
}
