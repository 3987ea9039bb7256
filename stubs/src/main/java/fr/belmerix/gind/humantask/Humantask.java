/* Stand-in for the human task service interface. */
package fr.belmerix.gind.humantask;

public interface Humantask {

    GJaxbGetTodoListResponse getTodoList(GJaxbGetTodoList request) throws Exception;

    GJaxbUpdateTaskResponse updateTask(GJaxbUpdateTask request) throws Exception;

    GJaxbFindTasksByProcessInstanceIdResponse findTasksByProcessInstanceId(GJaxbFindTasksByProcessInstanceId request) throws Exception;

    void removeTask(GJaxbRemoveTask request) throws Exception;
}
