/* Stand-in for the generic model's edge: a plain JAXB-style bean with live lists. */
package fr.belmerix.gind.modeler.genericmodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class GJaxbEdge extends UserDataHolder {

    protected String id;

    protected QName type;

    protected GJaxbNode source;

    protected GJaxbNode target;

    protected List<GJaxbProperty> property;

    protected List<String> role;

    protected GJaxbRelationModeType mode;

    protected String specificExportPackage;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isSetId() {
        return id != null;
    }

    public QName getType() {
        return type;
    }

    public void setType(QName type) {
        this.type = type;
    }

    public boolean isSetType() {
        return type != null;
    }

    public GJaxbNode getSource() {
        return source;
    }

    public void setSource(GJaxbNode source) {
        this.source = source;
    }

    public boolean isSetSource() {
        return source != null;
    }

    public GJaxbNode getTarget() {
        return target;
    }

    public void setTarget(GJaxbNode target) {
        this.target = target;
    }

    public boolean isSetTarget() {
        return target != null;
    }

    public List<GJaxbProperty> getProperty() {
        if (property == null) {
            property = new ArrayList<GJaxbProperty>();
        }
        return property;
    }

    public boolean isSetProperty() {
        return property != null && !property.isEmpty();
    }

    public List<String> getRole() {
        if (role == null) {
            role = new ArrayList<String>();
        }
        return role;
    }

    public boolean isSetRole() {
        return role != null && !role.isEmpty();
    }

    public GJaxbRelationModeType getMode() {
        return mode;
    }

    public void setMode(GJaxbRelationModeType mode) {
        this.mode = mode;
    }

    public String getSpecificExportPackage() {
        return specificExportPackage;
    }

    public void setSpecificExportPackage(String specificExportPackage) {
        this.specificExportPackage = specificExportPackage;
    }

    public boolean isSetSpecificExportPackage() {
        return specificExportPackage != null;
    }
}
