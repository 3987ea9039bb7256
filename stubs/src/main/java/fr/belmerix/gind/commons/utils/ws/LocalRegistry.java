/* Stand-in for the platform's in-process registry: published services, notifier clients and subscriptions, by address. */
package fr.belmerix.gind.commons.utils.ws;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

public class LocalRegistry {

    private static final LocalRegistry INSTANCE = new LocalRegistry();

    private final Map<String, Object> services = new ConcurrentHashMap<String, Object>();

    // subscription id -> {producer key, topic, consumer address}
    private final Map<String, Object[]> subscriptions = new ConcurrentHashMap<String, Object[]>();

    public static LocalRegistry getInstance() {
        return INSTANCE;
    }

    /** An address without its scheme and host ("0.0.0.0", "localhost" and the host name all reach this process). */
    static String key(String address) {
        String k = address.trim();
        int scheme = k.indexOf("://");
        if (scheme >= 0) {
            k = k.substring(scheme + 3);
            int path = k.indexOf('/');
            String hostPort = path < 0 ? k : k.substring(0, path);
            int colon = hostPort.lastIndexOf(':');
            k = (colon < 0 ? "" : hostPort.substring(colon)) + (path < 0 ? "" : k.substring(path));
        }
        return k.endsWith("/") ? k.substring(0, k.length() - 1) : k;
    }

    public void register(String address, Object implementation) {
        services.put(key(address), implementation);
    }

    public void unregister(String address) {
        services.remove(key(address));
    }

    public Object findNotifierByAddress(String address) {
        return address == null ? null : services.get(key(address));
    }

    public String subscribe(String producerAddress, QName topic, String consumerAddress) {
        String id = "subscription_" + UUID.randomUUID();
        subscriptions.put(id, new Object[] { key(producerAddress), topic, consumerAddress });
        return id;
    }

    public void unsubscribe(String subscriptionId) {
        subscriptions.remove(subscriptionId);
    }

    /** The registered consumers subscribed to this producer on this topic (any topic when null). */
    public List<Object> findSubscribers(String producerAddress, QName topic) {
        List<Object> res = new ArrayList<Object>();
        for (Object[] s : subscriptions.values()) {
            Object consumer = findNotifierByAddress((String) s[2]);
            if (s[0].equals(key(producerAddress)) && (topic == null || s[1] == null || topic.equals(s[1])) && consumer != null && !res.contains(consumer)) {
                res.add(consumer);
            }
        }
        return res;
    }
}
