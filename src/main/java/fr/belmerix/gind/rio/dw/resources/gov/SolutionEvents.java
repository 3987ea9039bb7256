/*
 * Sends and receives "solution supervised" events through a WS-Notification broker. supervised
 * reads the broker address from the configuration and builds a small XML event with the user's
 * current collaboration, knowledge space and the solution id. It wraps that event in a
 * notification on SOLUTION_SUPERVISED_TOPIC and sends it from a background task, either to a local
 * notifier or as a SOAP request. received recognises that event by its root element, builds a user
 * account from the event's names, and calls each listener registered through addListener on its
 * own asynchronous task.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The supervisions of the solutions travel through the WS-Notification broker: the supervision of a solution is
 * published on a dedicated topic, and a received supervision event is passed to the registered listeners.
 */
public final class SolutionEvents {

	private static final Logger LOG = LoggerFactory.getLogger(SolutionEvents.class);

	/**
	 * received rejects any root element outside this namespace, so published events and accepted
	 * events must share it.
	 */
	private static final String NS = "http://www.gind.belmerix.fr/EventType";

	public static final QName SOLUTION_SUPERVISED_TOPIC = new QName(NS, "solutionSupervisedTopic");

	private static final String EVENT = "solutionSupervisedEvent";

	/**
	 * A copy-on-write list lets received iterate over a snapshot while addListener runs on another
	 * thread, without a ConcurrentModificationException.
	 */
	private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

	public interface Listener {
		void onSupervised(DWUser user, GJaxbNode solution);
	}

	private SolutionEvents() {
	}

	public static void addListener(Listener listener) {
		LISTENERS.add(listener);
	}

	/** Publishes the supervision of a solution on the broker, asynchronously. */
	public static void supervised(Configuration conf, DWUser user, GJaxbNode solution) {
		// The property holds the broker's subscriber address. When it is null or blank, nothing is
		// sent and only a warning is logged.
		String broker = (String) conf.getProperties().get("event-broker");
		if (broker == null || broker.isBlank()) {
			LOG.warn("No event broker: the supervision of solution {} is not told", solution.getId());
			return;
		}
		// The names are read on the calling thread before the task starts, so the event carries
		// the values current at the time of the call.
		String collaboration = user.getCurrentCollaborationName();
		String knowledgeSpace = user.getCurrentKnowledgeSpaceName();
		// The caller does not wait for the send. Any failure is logged inside the task and never
		// reaches the caller.
		CompletableFuture.runAsync(() -> {
			try {
				// The notifier endpoint is derived by swapping the path segment
				// "/BrokerSubscriber" for "/BrokerNotifier". An address without that segment is
				// used unchanged.
				String notifierAddress = broker.replace("/BrokerSubscriber", "/BrokerNotifier");
				// The values are escaped so that &, < or > in a name cannot break the XML. A null
				// value becomes an empty element.
				String xml = "<ev:" + EVENT + " xmlns:ev=\"" + NS + "\">"//
						+ "<ev:collaborationName>" + escape(collaboration) + "</ev:collaborationName>"//
						+ "<ev:knowledgeSpaceName>" + escape(knowledgeSpace) + "</ev:knowledgeSpaceName>"//
						+ "<ev:solutionId>" + escape(solution.getId()) + "</ev:solutionId>"//
						+ "</ev:" + EVENT + ">";
				Document payload = DOMUtil.getInstance().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
				Map<QName, String> context = new HashMap<>();
				context.put(new QName("http://www.gind.belmerix.fr", "collaborationName"), collaboration);
				context.put(new QName("http://www.gind.belmerix.fr", "knowledgeSpaceName"), knowledgeSpace);
				GJaxbNotify notify = WSNHelper.getInstance().createNotification(notifierAddress, broker, SOLUTION_SUPERVISED_TOPIC, payload,
						context);
				// In strict stand-alone mode, the notifier registered locally under that address
				// is called directly. Otherwise the marshalled notification is posted over SOAP
				// with no interceptors.
				if (SPIWebServicePrimitives.strictStandAloneMode) {
					((AbstractNotifierClient) LocalRegistry.getInstance().findNotifierByAddress(notifierAddress)).notify(notify);
				} else {
					new SOAPSender(new SOAPInterceptor[0]).sendSoapRequest(XMLJAXBContext.getInstance().marshallAnyElement(notify), notifierAddress, null);
				}
				LOG.info("Supervision of solution {} sent to the event broker", solution.getId());
			} catch (Exception e) {
				LOG.warn("The supervision of solution " + solution.getId() + " was not sent to the event broker: " + e.getMessage(), e);
			}
		});
	}

	/**
	 * Handles a supervision event received from the broker: notifies the local listeners. Returns false if the message
	 * is not a supervision event.
	 */
	public static boolean received(Document message) {
		// A null message, or a document without a root element, is reported as "not a supervision
		// event".
		Element event = message != null ? message.getDocumentElement() : null;
		// Both the local name and the namespace must match. A document parsed without namespace
		// awareness has a null local name and is rejected.
		if (event == null || !EVENT.equals(event.getLocalName()) || !NS.equals(event.getNamespaceURI())) {
			return false;
		}
		// textOf returns null for any child that is absent, so the names and the id may be null
		// from here on.
		String collaboration = textOf(event, "collaborationName");
		String knowledgeSpace = textOf(event, "knowledgeSpaceName");
		String solutionId = textOf(event, "solutionId");
		LOG.info("Supervision of solution {} received from the event broker", solutionId);
		try {
			GJaxbNode account = new GJaxbNode();
			// The id depends only on the pair "collaboration|knowledgeSpace", so the same pair
			// always yields the same account id.
			account.setId("supervised_solutions_listener_" + Math.abs((collaboration + "|" + knowledgeSpace).hashCode()));
			GenericModelHelper.findProperty("firstName", account.getProperty(), true).setValue("Supervised solutions");
			GenericModelHelper.findProperty("lastName", account.getProperty(), true).setValue("listener");
			GenericModelHelper.findProperty("currentCollaborationName", account.getProperty(), true).setValue(collaboration);
			GenericModelHelper.findProperty("currentKnowledgeSpaceName", account.getProperty(), true).setValue(knowledgeSpace);
			DWUser user = new DWUser(account, true, null);
			GJaxbNode solution = new GJaxbNode();
			// The solution handed to the listeners carries only its id. No other content of the
			// solution travels in the event.
			solution.setId(solutionId);
			// Each listener runs on its own task, so a slow or failing listener delays neither the
			// others nor this method. Its exception is only logged.
			for (Listener listener : LISTENERS) {
				CompletableFuture.runAsync(() -> {
					try {
						listener.onSupervised(user, solution);
					} catch (Exception e) {
						LOG.warn("A listener of the supervised solutions failed: " + e.getMessage(), e);
					}
				});
			}
		} catch (Exception e) {
			LOG.warn("The supervision of solution " + solutionId + " was not handled: " + e.getMessage(), e);
		}
		// Once the event is recognised, true is returned even when building the user failed and no
		// listener ran.
		return true;
	}

	/**
	 * Only direct children are searched, and their namespace is ignored. The first child with a
	 * matching local name wins, and null is returned when none matches.
	 */
	private static String textOf(Element parent, String localName) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element e && localName.equals(e.getLocalName())) {
				return e.getTextContent();
			}
		}
		return null;
	}

	private static String escape(String s) {
		// & is replaced first, so the & of the entities produced by the later replacements is not
		// escaped a second time.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
