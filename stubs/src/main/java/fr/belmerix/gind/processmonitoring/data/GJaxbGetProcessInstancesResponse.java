/* Stand-in for the process monitoring instances answer: a plain JAXB-style bean. */
package fr.belmerix.gind.processmonitoring.data;

import fr.belmerix.gind.eventcommonsdata.GJaxbInstanceInfo;

import java.util.ArrayList;
import java.util.List;

public class GJaxbGetProcessInstancesResponse {

    protected List<GJaxbInstanceInfo> instanceInfo;

    public List<GJaxbInstanceInfo> getInstanceInfo() {
        if (instanceInfo == null) {
            instanceInfo = new ArrayList<GJaxbInstanceInfo>();
        }
        return instanceInfo;
    }
}
