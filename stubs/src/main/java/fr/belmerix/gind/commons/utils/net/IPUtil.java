/* Stand-in for the platform's address helper: protocol, host and port to a base URL. */
package fr.belmerix.gind.commons.utils.net;

import java.util.Map;

public class IPUtil {

    public enum TRANSPORT_PROTOCOL {
        HTTP, HTTPS;

        public static TRANSPORT_PROTOCOL fromString(String s) {
            return valueOf(s.trim().toUpperCase());
        }
    }

    /** protocol://host:port, the proxy port (when given) standing for the port; 0.0.0.0 is shown as localhost. */
    public static String createPrettyHost(String host, int port, TRANSPORT_PROTOCOL protocol, Integer proxyPort) {
        String h = host == null || host.isBlank() || host.equals("0.0.0.0") ? "localhost" : host;
        return protocol.name().toLowerCase() + "://" + h + ":" + (proxyPort != null ? proxyPort : port);
    }

    /** The base URL from a context holding host, port and, optionally, protocol and proxy-port. */
    public static String createPrettyAddressFomContext(Map<String, Object> context) {
        Object port = context.get("proxy-port") != null ? context.get("proxy-port") : context.get("port");
        TRANSPORT_PROTOCOL protocol = context.get("protocol") == null ? TRANSPORT_PROTOCOL.HTTP : TRANSPORT_PROTOCOL.fromString(context.get("protocol").toString());
        String host = context.get("host") == null ? null : context.get("host").toString();
        if (port == null) {
            return protocol.name().toLowerCase() + "://" + (host == null || host.equals("0.0.0.0") ? "localhost" : host);
        }
        return createPrettyHost(host, Integer.parseInt(port.toString()), protocol, null);
    }
}
