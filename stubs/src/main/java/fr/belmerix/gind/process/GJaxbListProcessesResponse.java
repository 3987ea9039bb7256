/* Stand-in for the workflow engine's process listing: a plain JAXB-style bean. */
package fr.belmerix.gind.process;

import java.util.ArrayList;
import java.util.List;

public class GJaxbListProcessesResponse {

    protected List<GJaxbDeployResult> result;

    public List<GJaxbDeployResult> getResult() {
        if (result == null) {
            result = new ArrayList<GJaxbDeployResult>();
        }
        return result;
    }
}
