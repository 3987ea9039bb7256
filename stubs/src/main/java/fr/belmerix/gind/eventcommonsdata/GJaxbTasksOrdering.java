/* Stand-in for the ordered tasks of a process instance, with their statuses: a plain JAXB-style bean. */
package fr.belmerix.gind.eventcommonsdata;

import java.util.ArrayList;
import java.util.List;

public class GJaxbTasksOrdering {

    protected List<Task> task;

    public List<Task> getTask() {
        if (task == null) {
            task = new ArrayList<Task>();
        }
        return task;
    }

    public static class Task {

        protected String taskId;

        protected String taskName;

        protected GJaxbTaskStatusType status;

        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public String getTaskName() {
            return taskName;
        }

        public void setTaskName(String taskName) {
            this.taskName = taskName;
        }

        public GJaxbTaskStatusType getStatus() {
            return status;
        }

        public void setStatus(GJaxbTaskStatusType status) {
            this.status = status;
        }
    }
}
