/* Stand-in for the platform's pubsub message: a plain JAXB-style bean. */
package fr.belmerix.gind.event.pubsub;

public class GJaxbMessage {

    protected String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
