/* Stand-in for the platform's WS-Notification helper: builds Notify messages, reads them, and delivers them in-process to the subscribers. */
package fr.belmerix.gind.event.helper;

import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotificationMessageHolderType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class WSNHelper {

    private static final Logger LOG = LoggerFactory.getLogger(WSNHelper.class);

    private static final WSNHelper INSTANCE = new WSNHelper();

    private static final ExecutorService DELIVERY = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "wsn-delivery");
        t.setDaemon(true);
        return t;
    });

    public static WSNHelper getInstance() {
        return INSTANCE;
    }

    /** A Notify holding one message: the payload, published by the producer on the topic for the subscriber. */
    public GJaxbNotify createNotification(String producerAddress, String subscriberAddress, QName topic, Document payload, Map<QName, String> context) {
        GJaxbNotificationMessageHolderType holder = new GJaxbNotificationMessageHolderType();
        holder.setProducerReference(producerAddress);
        holder.setSubscriptionReference(subscriberAddress);
        holder.setTopic(topic);
        holder.setMessage(new GJaxbNotificationMessageHolderType.Message());
        holder.getMessage().setAny(payload.getDocumentElement());
        GJaxbNotify notify = new GJaxbNotify();
        notify.getNotificationMessage().add(holder);
        if (context != null) {
            notify.getOtherAttributes().putAll(context);
        }
        return notify;
    }

    /** The payload of the first message, as its own document. */
    public Document getFirstMessageInNotification(GJaxbNotify notify) throws Exception {
        if (notify == null || notify.getNotificationMessage().isEmpty() || notify.getNotificationMessage().get(0).getMessage() == null
                || notify.getNotificationMessage().get(0).getMessage().getAny() == null) {
            throw new Exception("The notification holds no message");
        }
        Document doc = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.importNode(notify.getNotificationMessage().get(0).getMessage().getAny(), true));
        return doc;
    }

    /**
     * Sends the payload to every consumer subscribed to the producer on the topic, as a broker does: later, on one delivery thread that
     * keeps the order of the notifications; a failing consumer does not stop the others. Returns the number of consumers found.
     */
    public int notifySubscribers(String producerAddress, QName topic, Document payload) {
        List<Object> consumers = LocalRegistry.getInstance().findSubscribers(producerAddress, topic);
        for (Object consumer : consumers) {
            if (consumer instanceof AbstractNotifierClient client) {
                GJaxbNotify notify = createNotification(producerAddress, null, topic, payload, null);
                DELIVERY.execute(() -> {
                    try {
                        client.notify(notify);
                    } catch (RuntimeException e) {
                        LOG.warn("Notification on {} not delivered: {}", topic, e.getMessage(), e);
                    }
                });
            }
        }
        return consumers.size();
    }
}
