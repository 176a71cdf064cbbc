/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.qm.meta;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;

/**
 * A session (execution context) opened on a data source.
 */
public class QMMSessionInfo extends QMMObject {

    private final String containerId;
    private final String containerName;
    private final String contextName;
    private final String driverId;
    private final DBPConnectionConfiguration connectionConfiguration;

    public QMMSessionInfo(String containerId, String containerName, String contextName, String driverId,
                          DBPConnectionConfiguration connectionConfiguration, long openTime) {
        super(openTime);
        this.containerId = containerId;
        this.containerName = containerName;
        this.contextName = contextName;
        this.driverId = driverId;
        this.connectionConfiguration = connectionConfiguration;
    }

    public String getContainerId() {
        return containerId;
    }

    public String getContainerName() {
        return containerName;
    }

    public String getContextName() {
        return contextName;
    }

    public String getDriverId() {
        return driverId;
    }

    public DBPConnectionConfiguration getConnectionConfiguration() {
        return connectionConfiguration;
    }
}
