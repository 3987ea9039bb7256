/* Stand-in for a fork of a game scenario: its alternative tracks. */
package fr.belmerix.gind.game_master.data;

import java.util.ArrayList;
import java.util.List;

public class GJaxbScenarioFork {

    protected List<GJaxbScenarioTrack> track;

    public List<GJaxbScenarioTrack> getTrack() {
        if (track == null) {
            track = new ArrayList<GJaxbScenarioTrack>();
        }
        return track;
    }

}
