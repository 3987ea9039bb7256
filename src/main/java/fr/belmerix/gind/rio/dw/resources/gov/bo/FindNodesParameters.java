/*
 * A plain holder of node search criteria: node types as QNames, property conditions, statuses, and
 * the collaboration and knowledge space to search. Every field stays null until it is set, and
 * this class fills in no defaults from any user.
 */
package fr.belmerix.gind.rio.dw.resources.gov.bo;

import java.util.List;
import javax.xml.namespace.QName;

/**
 * The criteria of a node search: types, property conditions, statuses, and the space to search.
 */
public class FindNodesParameters {

    private List<QName> types = null;

    /**
     * Property conditions; FindParameters.convertProperties builds one "equals" condition for each
     * model property and gives null for a null list.
     */
    private List<FindParameters> properties = null;

    private List<String> status = null;

    /**
     * With knowledgeSpaceName below, this names the space to search; neither is filled in here
     * when left null.
     */
    private String collaborationName = null;

    private String knowledgeSpaceName = null;

    public List<QName> getTypes() {
        return types;
    }

    public void setTypes(List<QName> types) {
        this.types = types;
    }

    public List<FindParameters> getProperties() {
        return properties;
    }

    public void setProperties(List<FindParameters> properties) {
        this.properties = properties;
    }

    public List<String> getStatus() {
        return status;
    }

    public void setStatus(List<String> status) {
        this.status = status;
    }

    public String getCollaborationName() {
        return collaborationName;
    }

    public void setCollaborationName(String collaborationName) {
        this.collaborationName = collaborationName;
    }

    public String getKnowledgeSpaceName() {
        return knowledgeSpaceName;
    }

    public void setKnowledgeSpaceName(String knowledgeSpaceName) {
        this.knowledgeSpaceName = knowledgeSpaceName;
    }
}
