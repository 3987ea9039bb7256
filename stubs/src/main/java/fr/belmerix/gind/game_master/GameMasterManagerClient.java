/* Stand-in for the game master client: one in-memory game master per address, keeping the scenarios of each space as XML. */
package fr.belmerix.gind.game_master;

import fr.belmerix.gind.game_master.data.GJaxbCreateGameScenario;
import fr.belmerix.gind.game_master.data.GJaxbDeleteGameScenarios;
import fr.belmerix.gind.game_master.data.GJaxbExportGameScenarios;
import fr.belmerix.gind.game_master.data.GJaxbExportGameScenariosResponse;
import fr.belmerix.gind.game_master.data.GJaxbGameScenario;
import fr.belmerix.gind.marshaller.XMLJAXBContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.types.ObjectId;
import org.w3c.dom.Document;

public class GameMasterManagerClient implements GameMasterApi {

    private static final Map<String, GameMasterManagerClient> MANAGERS = new ConcurrentHashMap<String, GameMasterManagerClient>();

    /** "collaboration/knowledge space" -> scenario id -> scenario */
    private final Map<String, Map<String, Document>> scenarios = new HashMap<String, Map<String, Document>>();

    public static GameMasterApi createClient(String address) {
        return MANAGERS.computeIfAbsent(String.valueOf(address), a -> new GameMasterManagerClient());
    }

    private static String space(String c, String k) {
        return c + "/" + k;
    }

    /** Keeps a copy; a scenario without id gets one, and each stored scenario gets a new storage id. */
    @Override
    public synchronized void createGameScenario(GJaxbCreateGameScenario req) throws Exception {
        GJaxbGameScenario gs = req.getGameScenario();
        if (gs == null) {
            throw new Exception("createGameScenario needs a game scenario");
        }
        if (gs.getScenarioId() == null) {
            gs.setScenarioId("scenario_" + UUID.randomUUID());
        }
        gs.setMongoDBId(new ObjectId().toHexString());
        scenarios.computeIfAbsent(space(req.getCollaborationName(), req.getKnowledgeSpaceName()), s -> new LinkedHashMap<String, Document>())
                .put(gs.getScenarioId(), XMLJAXBContext.getInstance().marshallAnyElement(gs));
    }

    @Override
    public synchronized void deleteGameScenarios(GJaxbDeleteGameScenarios req) {
        scenarios.remove(space(req.getCollaborationName(), req.getKnowledgeSpaceName()));
    }

    /** Copies of the kept scenarios: callers may change them. */
    @Override
    public synchronized GJaxbExportGameScenariosResponse exportGameScenarios(GJaxbExportGameScenarios req) throws Exception {
        GJaxbExportGameScenariosResponse resp = new GJaxbExportGameScenariosResponse();
        for (Document doc : scenarios.getOrDefault(space(req.getCollaborationName(), req.getKnowledgeSpaceName()), Map.of()).values()) {
            resp.getGameScenario().add(XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbGameScenario.class));
        }
        return resp;
    }
}
