/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.runtime;

import java.lang.reflect.InvocationTargetException;

@FunctionalInterface
public interface DBRRunnableWithProgress {

    void run(DBRProgressMonitor monitor) throws InvocationTargetException, InterruptedException;
}
