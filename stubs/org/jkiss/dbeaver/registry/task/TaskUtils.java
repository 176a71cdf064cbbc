/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.registry.task;

import org.jkiss.dbeaver.model.task.DBTTaskRunRecord;

/**
 * Names of the files the host keeps for task runs, under ".metadata/task-stats/<task id>/".
 */
public class TaskUtils {

    /**
     * The id a run's files are named by: the run's id.
     */
    public static String getRunFileId(DBTTaskRunRecord run) {
        return run.id();
    }

    public static String buildRunLogFileName(String runFileId) {
        return runFileId + ".log";
    }
}
