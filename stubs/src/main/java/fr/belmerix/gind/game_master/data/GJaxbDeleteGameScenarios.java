/* Stand-in for the game master's deleteGameScenarios request. */
package fr.belmerix.gind.game_master.data;

public class GJaxbDeleteGameScenarios {

    protected String collaborationName;

    protected String knowledgeSpaceName;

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
