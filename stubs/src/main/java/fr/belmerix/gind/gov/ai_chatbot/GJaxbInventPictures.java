/* Stand-in for the AI chatbot service's inventPictures request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

import java.util.ArrayList;
import java.util.List;

public class GJaxbInventPictures extends GJaxbChatbotRequest {

    protected List<PictureInput> pictureInput;

    public List<PictureInput> getPictureInput() {
        if (pictureInput == null) {
            pictureInput = new ArrayList<PictureInput>();
        }
        return pictureInput;
    }

    public static class PictureInput {

        protected String pictureId;

        protected String description;

        public String getPictureId() {
            return pictureId;
        }

        public void setPictureId(String pictureId) {
            this.pictureId = pictureId;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}
