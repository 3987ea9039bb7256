/* Stand-in for the game master service's interface: the operations that the project calls. */
package fr.belmerix.gind.game_master;

import fr.belmerix.gind.game_master.data.GJaxbCreateGameScenario;
import fr.belmerix.gind.game_master.data.GJaxbDeleteGameScenarios;
import fr.belmerix.gind.game_master.data.GJaxbExportGameScenarios;
import fr.belmerix.gind.game_master.data.GJaxbExportGameScenariosResponse;

public interface GameMasterApi {

    void createGameScenario(GJaxbCreateGameScenario req) throws Exception;

    void deleteGameScenarios(GJaxbDeleteGameScenarios req) throws Exception;

    GJaxbExportGameScenariosResponse exportGameScenarios(GJaxbExportGameScenarios req) throws Exception;
}
