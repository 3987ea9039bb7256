/* Stand-in for the process monitoring instance update: a plain JAXB-style bean. */
package fr.belmerix.gind.processmonitoring.data;

import fr.belmerix.gind.eventcommonsdata.GJaxbInstanceInfo;

public class GJaxbUpdateProcessInstance {

    protected GJaxbInstanceInfo instanceInfo;

    public GJaxbInstanceInfo getInstanceInfo() {
        return instanceInfo;
    }

    public void setInstanceInfo(GJaxbInstanceInfo instanceInfo) {
        this.instanceInfo = instanceInfo;
    }
}
