/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.task;

/**
 * One run of a task, as the host's task run storage keeps it. A running task has no finish time.
 */
public record DBTTaskRunRecord(
    String id,
    String taskId,
    String taskName,
    String taskTypeId,
    String taskTypeName,
    String projectId,
    String projectName,
    Status status,
    long startTime,
    long finishTime,
    boolean hasLog
) {

    public enum Status {
        RUNNING,
        SUCCESS,
        FAILED,
        CANCELED
    }

    public boolean isFinished() {
        return status != Status.RUNNING;
    }

    /**
     * Milliseconds from start to finish.
     */
    public long getRunDuration() {
        return finishTime - startTime;
    }
}
