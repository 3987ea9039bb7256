/* Stand-in for the generic model: nodes and edges, as a plain JAXB-style bean with live lists. */
package fr.belmerix.gind.modeler.genericmodel;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

public class GJaxbGenericModel {

    protected String name;

    protected List<GJaxbNode> node;

    protected List<GJaxbEdge> edge;

    protected List<GJaxbAttachment> attachment;

    @XmlElement(name = "package")
    protected String _package;

    protected GlobalProperties globalProperties;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSetName() {
        return name != null;
    }

    public List<GJaxbNode> getNode() {
        if (node == null) {
            node = new ArrayList<GJaxbNode>();
        }
        return node;
    }

    public boolean isSetNode() {
        return node != null && !node.isEmpty();
    }

    public List<GJaxbEdge> getEdge() {
        if (edge == null) {
            edge = new ArrayList<GJaxbEdge>();
        }
        return edge;
    }

    public boolean isSetEdge() {
        return edge != null && !edge.isEmpty();
    }

    public List<GJaxbAttachment> getAttachment() {
        if (attachment == null) {
            attachment = new ArrayList<GJaxbAttachment>();
        }
        return attachment;
    }

    public String getPackage() {
        return _package;
    }

    public void setPackage(String _package) {
        this._package = _package;
    }

    public GlobalProperties getGlobalProperties() {
        return globalProperties;
    }

    public void setGlobalProperties(GlobalProperties globalProperties) {
        this.globalProperties = globalProperties;
    }

    public boolean isSetGlobalProperties() {
        return globalProperties != null;
    }

    public static class GlobalProperties {

        protected List<GJaxbProperty> property;

        public List<GJaxbProperty> getProperty() {
            if (property == null) {
                property = new ArrayList<GJaxbProperty>();
            }
            return property;
        }
    }
}
