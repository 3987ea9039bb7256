/* Stand-in for the game master's createGameScenario request. */
package fr.belmerix.gind.game_master.data;

public class GJaxbCreateGameScenario {

    protected String collaborationName;

    protected String knowledgeSpaceName;

    protected GJaxbGameScenario gameScenario;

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

    public GJaxbGameScenario getGameScenario() {
        return gameScenario;
    }

    public void setGameScenario(GJaxbGameScenario gameScenario) {
        this.gameScenario = gameScenario;
    }
}
