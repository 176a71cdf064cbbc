/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.task;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * The host's record of task runs: the host adds each run it starts, and views query them.
 */
public class DBTTaskRunStorage {

    private static final DBTTaskRunStorage INSTANCE = new DBTTaskRunStorage();

    private final List<DBTTaskRunRecord> runs = new CopyOnWriteArrayList<>();

    /**
     * The columns a run window can be sorted by.
     */
    public enum Order {
        NAME(Comparator.comparing(DBTTaskRunRecord::taskName, String.CASE_INSENSITIVE_ORDER)),
        TYPE(Comparator.comparing(DBTTaskRunRecord::taskTypeName, String.CASE_INSENSITIVE_ORDER)),
        PROJECT(Comparator.comparing(DBTTaskRunRecord::projectName, String.CASE_INSENSITIVE_ORDER)),
        STATUS(Comparator.comparing(DBTTaskRunRecord::status)),
        START_TIME(Comparator.comparingLong(DBTTaskRunRecord::startTime)),
        FINISH_TIME(Comparator.comparingLong(DBTTaskRunRecord::finishTime)),
        DURATION(Comparator.comparingLong(DBTTaskRunRecord::getRunDuration));

        private final Comparator<DBTTaskRunRecord> comparator;

        Order(Comparator<DBTTaskRunRecord> comparator) {
            this.comparator = comparator;
        }
    }

    /**
     * Which runs to find: each null (or empty text) criterion matches every run. The text is
     * looked for in the task name, ignoring case; from and to bound the start time, both
     * inclusive.
     */
    public record Filter(
        String projectId,
        String taskId,
        String text,
        String typeId,
        DBTTaskRunRecord.Status status,
        Long from,
        Long to,
        Order order,
        boolean descending
    ) {

        boolean matches(DBTTaskRunRecord run) {
            return (projectId == null || projectId.equals(run.projectId()))
                && (taskId == null || taskId.equals(run.taskId()))
                && (text == null || text.isEmpty() || run.taskName().toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT)))
                && (typeId == null || typeId.equals(run.taskTypeId()))
                && (status == null || status == run.status())
                && (from == null || run.startTime() >= from)
                && (to == null || run.startTime() <= to);
        }
    }

    /**
     * A task type that has runs.
     */
    public record TaskType(String id, String name) {
    }

    public static DBTTaskRunStorage getInstance() {
        return INSTANCE;
    }

    /**
     * The host records a run.
     */
    public void addRun(DBTTaskRunRecord run) {
        runs.add(run);
    }

    /**
     * The types of the recorded runs, each once, in id order.
     */
    public List<TaskType> findTaskTypes(DBRProgressMonitor monitor) {
        Map<String, TaskType> types = new TreeMap<>();
        for (DBTTaskRunRecord run : runs) {
            types.putIfAbsent(run.taskTypeId(), new TaskType(run.taskTypeId(), run.taskTypeName()));
        }
        return List.copyOf(types.values());
    }

    /**
     * The first count runs that match the filter, sorted by its order and direction; runs that
     * sort equal keep start time and id order, so that windows of growing count agree.
     */
    public List<DBTTaskRunRecord> findRunWindow(DBRProgressMonitor monitor, Filter filter, int count) {
        Comparator<DBTTaskRunRecord> comparator = filter.order().comparator
            .thenComparingLong(DBTTaskRunRecord::startTime)
            .thenComparing(DBTTaskRunRecord::id);
        return runs.stream()
            .filter(filter::matches)
            .sorted(filter.descending() ? comparator.reversed() : comparator)
            .limit(count)
            .toList();
    }
}
