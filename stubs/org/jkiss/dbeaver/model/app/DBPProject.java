/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.app;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.task.DBTTaskManager;

/**
 * A project of the host's workspace: its data sources, its tasks and the user's permissions in it.
 */
public class DBPProject {

    private final String id;
    private final List<DBPDataSourceContainer> dataSources = new CopyOnWriteArrayList<>();
    private final Set<String> realmPermissions = new HashSet<>();
    private final DBTTaskManager taskManager = new DBTTaskManager();

    public DBPProject(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return id;
    }

    public List<DBPDataSourceContainer> getDataSources() {
        return dataSources;
    }

    public DBTTaskManager getTaskManager() {
        return taskManager;
    }

    /**
     * The permissions the user holds in this project; the host fills them at sign-in.
     */
    public Set<String> getRealmPermissions() {
        return realmPermissions;
    }

    public boolean hasRealmPermission(String permission) {
        return realmPermissions.contains(permission);
    }
}
