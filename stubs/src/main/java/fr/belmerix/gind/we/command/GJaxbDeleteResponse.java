/* Stand-in for the workflow engine's delete command answer: the instances it applied to: a plain JAXB-style bean. */
package fr.belmerix.gind.we.command;

import java.util.ArrayList;
import java.util.List;

public class GJaxbDeleteResponse {

    protected List<String> processInstanceId;

    public List<String> getProcessInstanceId() {
        if (processInstanceId == null) {
            processInstanceId = new ArrayList<String>();
        }
        return processInstanceId;
    }
}
