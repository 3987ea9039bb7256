/* Stand-in for the AI chatbot service's inventTweets request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventTweets extends GJaxbInventRequest {

    protected boolean addPicture;

    public boolean isAddPicture() {
        return addPicture;
    }

    public void setAddPicture(boolean addPicture) {
        this.addPicture = addPicture;
    }
}
