/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jkiss.dbeaver.model.app.DBPProject;

/**
 * The saved tasks of one project.
 */
public class DBTTaskManager {

    private final DBPProject project;
    private final List<DBTTask> tasks = new CopyOnWriteArrayList<>();

    public DBTTaskManager(DBPProject project) {
        this.project = project;
    }

    public DBPProject getProject() {
        return project;
    }

    public List<DBTTask> getTasks() {
        return tasks;
    }

    public DBTTask getTaskById(String id) {
        for (DBTTask task : tasks) {
            if (task.getId().equals(id)) {
                return task;
            }
        }
        return null;
    }
}
