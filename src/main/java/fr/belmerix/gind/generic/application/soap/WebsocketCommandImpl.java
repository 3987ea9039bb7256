package fr.belmerix.gind.generic.application.soap;

import fr.belmerix.gind.generic.application.websocket.pubsub.TopicManager;
import fr.belmerix.gind.websocket.command.WebsocketCommand;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;

/**
 * The websocket command service: sends each result to the sockets open on the pubsub topic that
 * the request names.
 */
public class WebsocketCommandImpl implements WebsocketCommand {

    public WebsocketCommandImpl(int port) {
    }

    @Override
    public void getResult(GJaxbGetResult request) {
        // A topic with no open socket drops the result. Nothing is queued for sockets that
        // subscribe later.
        TopicManager.getInstance().broadcastMessage(request.getWebsocketId(), request.getJsonResult());
    }
}
