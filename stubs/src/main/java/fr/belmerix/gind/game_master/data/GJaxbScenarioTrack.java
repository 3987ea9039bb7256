/* Stand-in for a track of a game scenario fork: its instants and nested forks. */
package fr.belmerix.gind.game_master.data;

import java.util.ArrayList;
import java.util.List;

public class GJaxbScenarioTrack {

    protected List<GJaxbScenarioInstant> instant;

    protected List<GJaxbScenarioFork> fork;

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

}
