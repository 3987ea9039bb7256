/*
 * Receives find_gis callbacks, each carrying a concept found inside a polygon or bounding box, and
 * forwards every one to websocket clients while counting how many results each query id has
 * delivered. Both callbacks take the same path: read the collaboration and knowledge space names
 * from the properties, increment the per-query counter and write it into the event's statistic,
 * build a websocket id from hashes of the two names, push the JSON-wrapped event, then drop the
 * counter once it equals the number of nodes found. The counter map is shared by both methods,
 * which synchronize on the instance so that the increment steps never interleave. Errors are
 * logged as warnings, and the empty response is returned anyway.
 */
package fr.belmerix.gind.rio.dw.resources.wstopics.models;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.gis.find_gis.FaultMessage;
import fr.belmerix.gind.gis.find_gis.FindGisCallback;
import fr.belmerix.gind.gis.find_gis.GJaxbReceiveConceptContainedInBBox;
import fr.belmerix.gind.gis.find_gis.GJaxbReceiveConceptContainedInBBoxResponse;
import fr.belmerix.gind.gis.find_gis.GJaxbReceiveConceptContainedInPolygon;
import fr.belmerix.gind.gis.find_gis.GJaxbReceiveConceptContainedInPolygonResponse;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.websocket.command.WebsocketCommand;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;

import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(targetNamespace = "http://www.gind.belmerix.fr/gis/find_gis/", serviceName = "find_gis_callback", portName = "find_gis_callbackSOAP", endpointInterface = "fr.belmerix.gind.gis.find_gis.FindGisCallback", wsdlLocation = "wsdl/find-gis.wsdl")
@BindingType("http://schemas.xmlsoap.org/wsdl/soap/http")
public class GeoJSONFindGisCallbackIOPlayImpl implements FindGisCallback {
	private static final Logger LOG = LoggerFactory.getLogger(GeoJSONFindGisCallbackIOPlayImpl.class.getName());

	/**
	 * Number of callbacks received per query id. An entry is created on the first callback and
	 * removed once its count reaches numberNodesFound. A HashMap accepts a null key, so callbacks
	 * without a query id are counted together under null.
	 */
	private Map<String, Integer> countByIdQuery = new HashMap<>();

	private WebsocketCommand WEB_SOCKET_COMMAND = null;

	public GeoJSONFindGisCallbackIOPlayImpl(WebsocketCommand WEB_SOCKET_COMMAND) {
		this.WEB_SOCKET_COMMAND = WEB_SOCKET_COMMAND;
	}

	@Override
	public synchronized GJaxbReceiveConceptContainedInPolygonResponse receiveConceptContainedInPolygon(GJaxbReceiveConceptContainedInPolygon parameters) throws FaultMessage {
		GJaxbReceiveConceptContainedInPolygonResponse resp = new GJaxbReceiveConceptContainedInPolygonResponse();
		try {
			String collaborationName = null;
			String knowledgeName = null;
			// Only the two named properties are read. If a name repeats, the last value wins, and
			// a missing property leaves its name null.
			for (GJaxbProperty param : parameters.getProperty()) {
				if ("collaborationName".equals(param.getName())) {
					collaborationName = param.getValue();
				} else if ("knownledgeSpaceName".equals(param.getName())) {
					knowledgeName = param.getValue();
				}
			}

			// Example: the first callback for query "q1" seeds 0 and the next line raises it to 1,
			// and a third callback raises it to 3.
			if (countByIdQuery.get(parameters.getQueryId()) == null) {
				countByIdQuery.put(parameters.getQueryId(), 0);
			}
			countByIdQuery.put(parameters.getQueryId(), countByIdQuery.get(parameters.getQueryId()) + 1);
			// The running count is written into the event before it is marshalled, so clients see
			// how many nodes have arrived so far.
			parameters.getStatistic().setNumberNodesReceived(countByIdQuery.get(parameters.getQueryId()));

			GJaxbGetResult request = new GJaxbGetResult();
			// The id has the form "/rioplay/<hash of collaboration>/<hash of knowledge space>",
			// using String.hashCode of each regex-friendly name.
			request.setWebsocketId("/rioplay/" + RegExpHelper.toRegexFriendlyName(collaborationName).hashCode() + "/" + RegExpHelper.toRegexFriendlyName(knowledgeName).hashCode());
			request.setJsonResult("{ \"event\" : " + JSONJAXBContext.getInstance().marshallAnyElement(parameters) + " }");
			WEB_SOCKET_COMMAND.getResult(request);

			// Example: with numberNodesFound = 3, the entry is removed after the third callback,
			// so any later callback for the same query id counts again from 1.
			if (countByIdQuery.get(parameters.getQueryId()) != null && countByIdQuery.get(parameters.getQueryId()).intValue() == parameters.getStatistic().getNumberNodesFound()) {
				countByIdQuery.remove(parameters.getQueryId());
			}
		} catch (Exception e) {
			// The exception is swallowed rather than turned into a FaultMessage. Steps already
			// done, such as the counter increment, stay in effect.
			LOG.warn(e.getMessage(), e);
		}
		return resp;
	}

	/**
	 * Mirrors the polygon callback and shares its counter, so a query id that appears in both
	 * kinds of callback is counted as one sequence.
	 */
	@Override
	public synchronized GJaxbReceiveConceptContainedInBBoxResponse receiveConceptContainedInBBox(GJaxbReceiveConceptContainedInBBox parameters) throws FaultMessage {
		GJaxbReceiveConceptContainedInBBoxResponse resp = new GJaxbReceiveConceptContainedInBBoxResponse();
		try {
			String collaborationName = null;
			String knowledgeName = null;
			for (GJaxbProperty param : parameters.getProperty()) {
				if ("collaborationName".equals(param.getName())) {
					collaborationName = param.getValue();
				} else if ("knownledgeSpaceName".equals(param.getName())) {
					knowledgeName = param.getValue();
				}
			}

			if (countByIdQuery.get(parameters.getQueryId()) == null) {
				countByIdQuery.put(parameters.getQueryId(), 0);
			}
			countByIdQuery.put(parameters.getQueryId(), countByIdQuery.get(parameters.getQueryId()) + 1);
			parameters.getStatistic().setNumberNodesReceived(countByIdQuery.get(parameters.getQueryId()));

			GJaxbGetResult request = new GJaxbGetResult();
			request.setWebsocketId("/rioplay/" + RegExpHelper.toRegexFriendlyName(collaborationName).hashCode() + "/" + RegExpHelper.toRegexFriendlyName(knowledgeName).hashCode());
			request.setJsonResult("{ \"event\" : " + JSONJAXBContext.getInstance().marshallAnyElement(parameters) + " }");
			WEB_SOCKET_COMMAND.getResult(request);

			if (countByIdQuery.get(parameters.getQueryId()) != null && countByIdQuery.get(parameters.getQueryId()).intValue() == parameters.getStatistic().getNumberNodesFound()) {
				countByIdQuery.remove(parameters.getQueryId());
			}
		} catch (Exception e) {
			LOG.warn(e.getMessage(), e);
		}
		return resp;
	}

}
