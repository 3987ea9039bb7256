/* Stand-in for the AI chatbot service's inventPictures response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

import java.util.ArrayList;
import java.util.List;

public class GJaxbInventPicturesResponse extends GJaxbResourcesResponse {

    protected List<PictureOutput> pictureOutput;

    public List<PictureOutput> getPictureOutput() {
        if (pictureOutput == null) {
            pictureOutput = new ArrayList<PictureOutput>();
        }
        return pictureOutput;
    }

    public static class PictureOutput {

        protected String pictureId;

        protected String pictureUrl;

        public String getPictureId() {
            return pictureId;
        }

        public void setPictureId(String pictureId) {
            this.pictureId = pictureId;
        }

        public String getPictureUrl() {
            return pictureUrl;
        }

        public void setPictureUrl(String pictureUrl) {
            this.pictureUrl = pictureUrl;
        }
    }
}
