/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.qm;

import java.util.List;

public interface QMMetaListener {

    void metaInfoChanged(List<QMMetaEvent> events);
}
