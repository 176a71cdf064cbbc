/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.runtime;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

/**
 * An Eclipse job whose work takes the host's progress monitor.
 */
public abstract class AbstractJob extends Job {

    protected AbstractJob(String name) {
        super(name);
    }

    @Override
    protected final IStatus run(IProgressMonitor monitor) {
        return run(new DefaultProgressMonitor(monitor));
    }

    protected abstract IStatus run(DBRProgressMonitor monitor);
}
