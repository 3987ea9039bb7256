/* Stand-in for the human task service todo list: a plain JAXB-style bean. */
package fr.belmerix.gind.humantask;

import java.util.ArrayList;
import java.util.List;

public class GJaxbGetTodoListResponse {

    protected TodoList todoList;

    public TodoList getTodoList() {
        return todoList;
    }

    public void setTodoList(TodoList todoList) {
        this.todoList = todoList;
    }

    public static class TodoList {

        protected List<GJaxbTask> task;

        public List<GJaxbTask> getTask() {
            if (task == null) {
                task = new ArrayList<GJaxbTask>();
            }
            return task;
        }
    }
}
