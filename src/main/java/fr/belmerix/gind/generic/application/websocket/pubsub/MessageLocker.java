/*
 * Mutable holder for one GJaxbMessage; TopicManager keeps these in a map keyed by string.
 */
package fr.belmerix.gind.generic.application.websocket.pubsub;

import fr.belmerix.gind.event.pubsub.GJaxbMessage;

public class MessageLocker {

    GJaxbMessage message = null;

    public GJaxbMessage getMessage() {
        return message;
    }

    public void setMessage(GJaxbMessage message) {
        this.message = message;
    }

}
