/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.app;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jkiss.dbeaver.utils.GeneralUtils;

/**
 * The host's workspace: its projects, the first of them active.
 */
public class DBPWorkspace {

    private final List<DBPProject> projects = new CopyOnWriteArrayList<>();

    public List<DBPProject> getProjects() {
        return projects;
    }

    public void addProject(DBPProject project) {
        projects.add(project);
    }

    public DBPProject getActiveProject() {
        return projects.isEmpty() ? null : projects.get(0);
    }

    public DBPProject getProjectById(String id) {
        for (DBPProject project : projects) {
            if (project.getId().equals(id)) {
                return project;
            }
        }
        return null;
    }

    public Path getMetadataFolder() {
        return GeneralUtils.getMetadataFolder().toPath();
    }
}
