/* Stand-in for the platform's HTTP client helper (java.net.http). */
package fr.belmerix.gind.commons.utils.rest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

public class HTTPClientUtil {

    public enum HTTPProtocol {
        GET, POST, PUT, DELETE
    }

    /** Sends the request (headers, body, content type and timeout may be null) and returns the response with its body as text. */
    public static HttpResponse<String> sendHTTPRequest(HTTPProtocol method, String url, Map<String, String> headers, String body, String contentType, Duration timeout)
            throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).method(method.name(),
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (headers != null) {
            headers.forEach(b::header);
        }
        if (contentType != null) {
            b.header("Content-Type", contentType);
        }
        b.timeout(timeout == null ? Duration.ofSeconds(30) : timeout);
        return HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }
}
