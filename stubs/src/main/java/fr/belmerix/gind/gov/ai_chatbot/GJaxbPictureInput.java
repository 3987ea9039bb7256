/* Stand-in for the AI chatbot service's picture sent with a query: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbPictureInput {

    protected String pictureId;

    protected String pictureDataEncodedBase64;

    protected String pictureMimeType;

    public String getPictureId() {
        return pictureId;
    }

    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }

    public String getPictureDataEncodedBase64() {
        return pictureDataEncodedBase64;
    }

    public void setPictureDataEncodedBase64(String pictureDataEncodedBase64) {
        this.pictureDataEncodedBase64 = pictureDataEncodedBase64;
    }

    public String getPictureMimeType() {
        return pictureMimeType;
    }

    public void setPictureMimeType(String pictureMimeType) {
        this.pictureMimeType = pictureMimeType;
    }
}
