/* Stand-in for the AI chatbot service's query on pictures request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

import java.util.ArrayList;
import java.util.List;

public class GJaxbQueryOnPictures extends GJaxbQuery {

    protected List<GJaxbPictureInput> pictureInput;

    public List<GJaxbPictureInput> getPictureInput() {
        if (pictureInput == null) {
            pictureInput = new ArrayList<GJaxbPictureInput>();
        }
        return pictureInput;
    }
}
