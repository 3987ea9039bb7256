/* Stand-in for an instant of a game scenario: the actualities it references and the messages it sends. */
package fr.belmerix.gind.game_master.data;

import java.util.ArrayList;
import java.util.List;

public class GJaxbScenarioInstant {

    protected List<GJaxbPlannedReferencedActuality> referencedActuality;

    protected List<GJaxbPlannedMessage> message;

    public List<GJaxbPlannedReferencedActuality> getReferencedActuality() {
        if (referencedActuality == null) {
            referencedActuality = new ArrayList<GJaxbPlannedReferencedActuality>();
        }
        return referencedActuality;
    }

    public List<GJaxbPlannedMessage> getMessage() {
        if (message == null) {
            message = new ArrayList<GJaxbPlannedMessage>();
        }
        return message;
    }

}
