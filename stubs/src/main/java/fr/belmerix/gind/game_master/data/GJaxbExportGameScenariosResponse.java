/* Stand-in for the game master's exportGameScenarios response. */
package fr.belmerix.gind.game_master.data;

import java.util.ArrayList;
import java.util.List;

public class GJaxbExportGameScenariosResponse {

    protected List<GJaxbGameScenario> gameScenario;

    public List<GJaxbGameScenario> getGameScenario() {
        if (gameScenario == null) {
            gameScenario = new ArrayList<GJaxbGameScenario>();
        }
        return gameScenario;
    }
}
