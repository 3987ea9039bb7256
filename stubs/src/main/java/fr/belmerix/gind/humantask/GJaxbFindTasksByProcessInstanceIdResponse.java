/* Stand-in for the human task service tasks of an instance: a plain JAXB-style bean. */
package fr.belmerix.gind.humantask;

import java.util.ArrayList;
import java.util.List;

public class GJaxbFindTasksByProcessInstanceIdResponse {

    protected List<GJaxbTask> task;

    public List<GJaxbTask> getTask() {
        if (task == null) {
            task = new ArrayList<GJaxbTask>();
        }
        return task;
    }
}
