/* Stand-in for the AI chatbot service's inventActualitiesFromPictures request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

import java.util.ArrayList;
import java.util.List;

public class GJaxbInventActualitiesFromPictures extends GJaxbInventRequest {

    protected List<GJaxbPictureInput> pictureInput;

    public List<GJaxbPictureInput> getPictureInput() {
        if (pictureInput == null) {
            pictureInput = new ArrayList<GJaxbPictureInput>();
        }
        return pictureInput;
    }
}
