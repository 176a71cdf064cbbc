/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.ui.views.qm;

import org.eclipse.swt.widgets.Composite;
import org.jkiss.dbeaver.ui.controls.querylog.QueryLogViewer;

/**
 * A filter panel the host's query manager view shows beside its log.
 */
public interface QueryManagerViewFilter {

    void createControl(Composite parent, QueryLogViewer viewer);
}
