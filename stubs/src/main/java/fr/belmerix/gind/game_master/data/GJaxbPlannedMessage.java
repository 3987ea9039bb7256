/* Stand-in for a message planned at an instant of a game scenario (its pictures). */
package fr.belmerix.gind.game_master.data;

import java.util.ArrayList;
import java.util.List;

public class GJaxbPlannedMessage {

    protected List<String> picture;

    public List<String> getPicture() {
        if (picture == null) {
            picture = new ArrayList<String>();
        }
        return picture;
    }

}
