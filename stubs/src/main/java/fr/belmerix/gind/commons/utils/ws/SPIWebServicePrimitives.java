/* Stand-in for the platform's web service host: implementations are kept in the in-process registry under their address, no SOAP runtime. */
package fr.belmerix.gind.commons.utils.ws;

import fr.belmerix.gind.commons.utils.net.IPUtil.TRANSPORT_PROTOCOL;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SPIWebServicePrimitives {

    /** Every service of this build is in-process: peers are reached through the local registry, never over SOAP. */
    public static boolean strictStandAloneMode = true;

    private final Map<String, Object> implementations = new LinkedHashMap<String, Object>();

    private final List<String> addresses = new ArrayList<String>();

    /**
     * protocol://host:port/path. A proxy port only changes what peers outside this process would call, and every
     * peer here is in-process, so the address stays the service's own (the one its host publishes it under).
     */
    public static String createAddress(TRANSPORT_PROTOCOL protocol, String host, int port, int proxyPort, String path) {
        String h = host == null || host.isBlank() ? "localhost" : host;
        return protocol.name().toLowerCase() + "://" + h + ":" + port + (path.startsWith("/") ? path : "/" + path);
    }

    public void onInit(Map<String, Object> context) throws RuntimeException {
    }

    public void registerWSImplementation(String serviceName, Object implementation) {
        implementations.put(serviceName, implementation);
    }

    public void start(Map<String, Object> context) throws Exception {
        onInit(context);
        Object host = context.get("host");
        int port = Integer.parseInt(String.valueOf(context.get("port")));
        for (Map.Entry<String, Object> impl : implementations.entrySet()) {
            String address = createAddress(TRANSPORT_PROTOCOL.HTTP, host == null ? null : host.toString(), port, port, impl.getKey());
            LocalRegistry.getInstance().register(address, impl.getValue());
            addresses.add(address);
        }
    }

    public void stop() throws Exception {
        addresses.forEach(a -> LocalRegistry.getInstance().unregister(a));
        addresses.clear();
    }

    public List<String> getAllAddresses() {
        return addresses;
    }

    public Object getImplementation(Class<?> clazz) {
        return implementations.values().stream().filter(clazz::isInstance).findFirst().orElse(null);
    }
}
