/* Stand-in for the platform's URI helper: resolve a relative path against a base URI, jar: URIs included. */
package fr.belmerix.gind.commons.utils.uri;

import java.net.URI;

public class URIHelper {

    public static URI resolve(URI base, String path) throws Exception {
        String s = base.toString();
        if (s.startsWith("jar:") && s.contains("!")) {
            String inner = s.substring(s.indexOf('!') + 1);
            return URI.create(s.substring(0, s.indexOf('!') + 1) + URI.create("file:" + inner).resolve(path).getPath());
        }
        return base.resolve(path);
    }
}
