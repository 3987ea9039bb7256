/* Stand-in for the human task service task update answer: a plain JAXB-style bean. */
package fr.belmerix.gind.humantask;

public class GJaxbUpdateTaskResponse {

    protected GJaxbTask task;

    public GJaxbTask getTask() {
        return task;
    }

    public void setTask(GJaxbTask task) {
        this.task = task;
    }
}
