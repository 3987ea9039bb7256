/* Stand-in for the AI chatbot service's inventPersons request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

import java.util.ArrayList;
import java.util.List;

public class GJaxbInventPersons extends GJaxbInventRequest {

    protected List<GJaxbPersonInput> personInput;

    public List<GJaxbPersonInput> getPersonInput() {
        if (personInput == null) {
            personInput = new ArrayList<GJaxbPersonInput>();
        }
        return personInput;
    }
}
