/* Stand-in for the sensor manager's sensor: its node, internal url, topics and state. */
package fr.belmerix.gind.sensors.model;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class GJaxbSensorModel {

    protected GJaxbNode node;

    protected String internalUrl;

    protected List<QName> topicsProvided;

    protected String name;

    protected String status;

    protected Boolean locked;

    public GJaxbNode getNode() {
        return node;
    }

    public void setNode(GJaxbNode node) {
        this.node = node;
    }

    public String getInternalUrl() {
        return internalUrl;
    }

    public void setInternalUrl(String internalUrl) {
        this.internalUrl = internalUrl;
    }

    public List<QName> getTopicsProvided() {
        if (topicsProvided == null) {
            topicsProvided = new ArrayList<QName>();
        }
        return topicsProvided;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Boolean getLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }
}
