/* Stand-in for the platform's namespace cleaner: the document re-written with each namespace declared once, where used. */
package fr.belmerix.gind.commons.utils.xml;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class XMLNSCleaner {

    public static String clean(String xml) throws Exception {
        return XMLCompactPrinter.print(DOMUtil.getInstance().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }
}
