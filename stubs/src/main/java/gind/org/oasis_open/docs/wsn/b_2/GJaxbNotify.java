/* Stand-in for the WS-Notification Notify message: a plain JAXB-style bean (its messages, and the extra context as attributes). */
package gind.org.oasis_open.docs.wsn.b_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class GJaxbNotify {

    /**
     * Lacks the generated class's getAny extension list.
     */
    protected List<GJaxbNotificationMessageHolderType> notificationMessage;

    protected Map<QName, String> otherAttributes = new HashMap<QName, String>();

    public List<GJaxbNotificationMessageHolderType> getNotificationMessage() {
        if (notificationMessage == null) {
            notificationMessage = new ArrayList<GJaxbNotificationMessageHolderType>();
        }
        return notificationMessage;
    }

    public Map<QName, String> getOtherAttributes() {
        return otherAttributes;
    }
}
