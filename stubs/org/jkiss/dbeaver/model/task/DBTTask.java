/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.task;

import org.jkiss.dbeaver.model.app.DBPProject;

/**
 * A task of a project; a temporary one is not saved.
 */
public class DBTTask {

    private final DBPProject project;
    private final String id;
    private final String name;
    private final boolean temporary;

    public DBTTask(DBPProject project, String id, String name, boolean temporary) {
        this.project = project;
        this.id = id;
        this.name = name;
        this.temporary = temporary;
    }

    public DBPProject getProject() {
        return project;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isTemporary() {
        return temporary;
    }
}
