/* Stand-in for the platform's notification consumer host: its notifier client is kept in the in-process registry. */
package fr.belmerix.gind.event.consumer;

import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;

import java.util.Map;

public class NotificationConsumerWebService extends SPIWebServicePrimitives {

    private AbstractNotifierClient notifierClient;

    @Override
    public void onInit(Map<String, Object> context) throws RuntimeException {
        notifierClient = (AbstractNotifierClient) context.get("notifierClient");
        registerWSImplementation((String) context.get("serviceName"), notifierClient);
    }

    @Override
    public void start(Map<String, Object> context) throws Exception {
        super.start(context);
        // the client also answers at the address it was made with (the one given to producers)
        if (notifierClient.address != null) {
            LocalRegistry.getInstance().register(notifierClient.address, notifierClient);
        }
    }

    @Override
    public void stop() throws Exception {
        if (notifierClient != null && notifierClient.address != null
                && LocalRegistry.getInstance().findNotifierByAddress(notifierClient.address) == notifierClient) {
            LocalRegistry.getInstance().unregister(notifierClient.address);
        }
        super.stop();
    }
}
