/* Stand-in for the event of a process deployed by a workflow engine, in a collaboration and knowledge space. */
package fr.belmerix.gind.eventtype;

import fr.belmerix.gind.process.GJaxbDeployResult;

public class GJaxbDeployProcessEvent {

    protected String collaborationName;

    protected String knowledgeSpaceName;

    protected GJaxbDeployResult deployResult;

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

    public GJaxbDeployResult getDeployResult() {
        return deployResult;
    }

    public void setDeployResult(GJaxbDeployResult deployResult) {
        this.deployResult = deployResult;
    }

}
