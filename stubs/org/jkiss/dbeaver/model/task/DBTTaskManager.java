/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The saved tasks of one project.
 */
public class DBTTaskManager {

    private final List<DBTTask> tasks = new CopyOnWriteArrayList<>();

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
