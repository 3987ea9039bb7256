/* Stand-in for the workflow engine's process models answer: a plain JAXB-style bean. */
package fr.belmerix.gind.we.command;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;

import java.util.ArrayList;
import java.util.List;

public class GJaxbGetProcessModelsResponse {

    protected List<GJaxbGenericModel> process;

    public List<GJaxbGenericModel> getProcess() {
        if (process == null) {
            process = new ArrayList<GJaxbGenericModel>();
        }
        return process;
    }

    public boolean isSetProcess() {
        return process != null && !process.isEmpty();
    }
}
