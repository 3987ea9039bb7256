/* Stand-in for the game master's game scenario (read from and written to XML); elements it does not name are kept in `any`. */
package fr.belmerix.gind.game_master.data;

import fr.belmerix.gind.sensors.controler.data.GJaxbSensorControlerBackup;

import java.util.ArrayList;
import java.util.List;

public class GJaxbGameScenario {

    protected String name;

    protected String scenarioId;

    protected String mongoDBId;

    protected List<GJaxbSensorControlerBackup> sensorControlerBackup;

    protected List<GJaxbScenarioInstant> instant;

    protected List<GJaxbScenarioFork> fork;

    protected List<Object> any;

    public List<GJaxbScenarioInstant> getInstant() {
        if (instant == null) {
            instant = new ArrayList<GJaxbScenarioInstant>();
        }
        return instant;
    }

    public List<GJaxbScenarioFork> getFork() {
        if (fork == null) {
            fork = new ArrayList<GJaxbScenarioFork>();
        }
        return fork;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(String scenarioId) {
        this.scenarioId = scenarioId;
    }

    public String getMongoDBId() {
        return mongoDBId;
    }

    public void setMongoDBId(String mongoDBId) {
        this.mongoDBId = mongoDBId;
    }

    public List<GJaxbSensorControlerBackup> getSensorControlerBackup() {
        if (sensorControlerBackup == null) {
            sensorControlerBackup = new ArrayList<GJaxbSensorControlerBackup>();
        }
        return sensorControlerBackup;
    }
}
