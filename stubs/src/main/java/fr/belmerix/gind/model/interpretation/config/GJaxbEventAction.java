/* Stand-in for the interpretation engine's event action of a rule; elements it does not name are kept in `any`. */
package fr.belmerix.gind.model.interpretation.config;

import java.util.ArrayList;
import java.util.List;

public class GJaxbEventAction {

    protected List<String> publishDestination;

    protected List<Object> any;

    public List<String> getPublishDestination() {
        if (publishDestination == null) {
            publishDestination = new ArrayList<String>();
        }
        return publishDestination;
    }
}
