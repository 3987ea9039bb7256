/* Stand-in for the WS-Notification Notify message: a plain JAXB-style bean. */
package gind.org.oasis_open.docs.wsn.b_2;

public class GJaxbNotify {
}
