/* Stand-in for the platform's sensor events consumer: each sensor event it is notified of goes, as {"event": {"sensorEvent": …}}, to the
   websocket sensors topic of the event's collaboration and knowledge space. */
package fr.belmerix.gind.sensors.manager;

import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.eventtype.GJaxbTopicDefinition;
import fr.belmerix.gind.generic.application.websocket.pubsub.TopicManager;
import fr.belmerix.gind.json_connector.GJaxbSensorEvent;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.websocket.command.WebsocketCommand;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensorEventsNotifierClient extends AbstractNotifierClient {

    private static final Logger LOG = LoggerFactory.getLogger(SensorEventsNotifierClient.class);

    private final WebsocketCommand websocketCommand;

    public SensorEventsNotifierClient(String address, WebsocketCommand websocketCommand) {
        super(address);
        this.websocketCommand = websocketCommand;
    }

    @Override
    public void notify(GJaxbNotify notify) {
        try {
            GJaxbSensorEvent event = XMLJAXBContext.getInstance().unmarshallDocument(WSNHelper.getInstance().getFirstMessageInNotification(notify),
                    GJaxbSensorEvent.class);
            GJaxbGetResult result = new GJaxbGetResult();
            result.setWebsocketId(TopicManager.getTopic(GJaxbTopicDefinition.SENSORS, notify.getOtherAttributes().get(SensorManagerClient.COLLABORATION_NAME),
                    notify.getOtherAttributes().get(SensorManagerClient.KNOWLEDGE_SPACE_NAME)));
            result.setJsonResult(new JSONObject().put("event", new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(event))).toString());
            if (websocketCommand != null) {
                websocketCommand.getResult(result);
            }
        } catch (Exception e) {
            LOG.warn("Sensor event not forwarded: {}", e.getMessage());
        }
    }
}
