/*
 * Static helpers over an ordered task list. They find the last task in the leading run of
 * completed tasks, copy the prefix that ends at a given task, and keep only the tasks that are not
 * completed.
 */
package msc.loctracker.fieldservice.orders;

import java.util.ArrayList;
import java.util.List;

import msc.loctracker.config.DetailedTripTask;
import msc.loctracker.config.TaskStatus2;

public class TaskListUtils {
    /**
     * Stops at the first task that is not completed. For example, statuses C, C, P, C return the
     * second task. The result is null when the list is empty or the first task is not completed.
     */
    public static DetailedTripTask findLastCompleted(List<DetailedTripTask> tasks) {
        DetailedTripTask result = null;
        for (DetailedTripTask t : tasks) {
            if (t.getStatus() != TaskStatus2.COMPLETED)
                break;
            result = t;
        }
        return result;
    }

    /**
     * The matching task itself is included, and tasks are matched by getId. If no task matches,
     * every task is copied.
     */
    public static ArrayList<DetailedTripTask> tasksUpTo(List<DetailedTripTask> tasks, DetailedTripTask last) {
        ArrayList<DetailedTripTask> result = new ArrayList<>();
        for (DetailedTripTask t : tasks) {
            result.add(t);
            if (t.getId() == last.getId())
                break;
        }
        return result;
    }

    public static ArrayList<DetailedTripTask> filterIncomplete(List<DetailedTripTask> tasks) {
        ArrayList<DetailedTripTask> result = new ArrayList<>();
        for (DetailedTripTask t : tasks)
            if (t.getStatus() != TaskStatus2.COMPLETED)
                result.add(t);
        return result;
    }
}
