/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;

/**
 * A data source the user has configured in a project.
 */
public class DBPDataSourceContainer {

    private final String id;
    private final String name;
    private final DBPConnectionConfiguration connectionConfiguration;

    public DBPDataSourceContainer(String id, String name) {
        this(id, name, null);
    }

    public DBPDataSourceContainer(String id, String name, DBPConnectionConfiguration connectionConfiguration) {
        this.id = id;
        this.name = name;
        this.connectionConfiguration = connectionConfiguration;
    }

    public DBPConnectionConfiguration getConnectionConfiguration() {
        return connectionConfiguration;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
