/* Stand-in for the platform's WS-Notification consumer: notifications are delivered by a direct call to notify. */
package fr.belmerix.gind.event.consumer;

import fr.belmerix.gind.commons.utils.ws.LocalRegistry;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import javax.xml.namespace.QName;

public abstract class AbstractNotifierClient {

    protected final String address;

    public AbstractNotifierClient(String address) {
        this.address = address;
    }

    public abstract void notify(GJaxbNotify notify);

    /** Subscribes this client to a producer's topic; the producer finds it in the in-process registry. */
    public String subscribeOn(String producerAddress, QName topic) {
        return LocalRegistry.getInstance().subscribe(producerAddress, topic, address);
    }

    public void unsubscribeOn(String producerAddress, String subscriptionId) {
        LocalRegistry.getInstance().unsubscribe(subscriptionId);
    }
}
