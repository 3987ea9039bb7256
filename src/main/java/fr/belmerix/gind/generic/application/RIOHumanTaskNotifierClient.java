/*
 * Relays each received notification to the web client. The GJaxbNotify is marshalled to JSON and
 * handed to the websocket command under a topic id built from the application name, e.g. "app"
 * gives "app__humantask".
 */
package fr.belmerix.gind.generic.application;

import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.websocket.command.WebsocketCommand;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the human-task events and sends each one, as JSON, to the websocket topic
 * "&lt;application&gt;__humantask".
 */
public class RIOHumanTaskNotifierClient extends AbstractNotifierClient {

    private static final Logger LOG = LoggerFactory.getLogger(RIOHumanTaskNotifierClient.class.getName());

    private final WebsocketCommand websocketCommand;

    private final String applicationName;

    public RIOHumanTaskNotifierClient(String address, WebsocketCommand websocketCommand, String applicationName) {
        super(address);
        this.websocketCommand = websocketCommand;
        this.applicationName = applicationName;
    }

    @Override
    public void notify(GJaxbNotify notify) {
        // Any failure is logged as a warning and swallowed, so a bad notification never propagates
        // out of notify.
        try {
            GJaxbGetResult result = new GJaxbGetResult();
            result.setWebsocketId(applicationName + "__humantask");
            result.setJsonResult(JSONJAXBContext.getInstance().marshallAnyElement(notify));
            // WebsocketCommandImpl, for one, broadcasts the JSON on the pubsub topic named by that
            // id.
            websocketCommand.getResult(result);
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
        }
    }
}
