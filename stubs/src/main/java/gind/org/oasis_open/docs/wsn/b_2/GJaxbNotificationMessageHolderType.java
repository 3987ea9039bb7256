/* Stand-in for one WS-Notification message: its topic, producer, subscription and payload. */
package gind.org.oasis_open.docs.wsn.b_2;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Plain bean: each field is stored and returned as given, with no defaults, so an unset topic,
 * reference or message reads as null.
 */
public class GJaxbNotificationMessageHolderType {

    protected String subscriptionReference;

    protected QName topic;

    protected String producerReference;

    protected Message message;

    public String getSubscriptionReference() {
        return subscriptionReference;
    }

    public void setSubscriptionReference(String subscriptionReference) {
        this.subscriptionReference = subscriptionReference;
    }

    public QName getTopic() {
        return topic;
    }

    public void setTopic(QName topic) {
        this.topic = topic;
    }

    public String getProducerReference() {
        return producerReference;
    }

    public void setProducerReference(String producerReference) {
        this.producerReference = producerReference;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public static class Message {

        protected Element any;

        public Element getAny() {
            return any;
        }

        public void setAny(Element any) {
            this.any = any;
        }
    }
}
