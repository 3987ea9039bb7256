/*
 * Forwards campaign events to websocket subscribers as JSON. Each handler builds one
 * GJaxbGetResult whose websocket id is the campaign topic for the event's collaboration and
 * knowledge space, and whose payload wraps the marshalled event under an event key. It then passes
 * the result to the WebsocketCommand given to the constructor. Update, add-solution and
 * remove-solution events are sent a second time to a per-campaign topic when the event carries a
 * campaign. Exceptions are printed and not rethrown.
 */
package fr.belmerix.gind.rio.dw.resources.wstopics.campaign;

import fr.belmerix.gind.campaign.manager.client.CampaignManagerNotifierClient;
import fr.belmerix.gind.eventtype.GJaxbAddCampaignSolutionEvent;
import fr.belmerix.gind.eventtype.GJaxbCreateCampaignEvent;
import fr.belmerix.gind.eventtype.GJaxbRemoveCampaignSolutionEvent;
import fr.belmerix.gind.eventtype.GJaxbTopicDefinition;
import fr.belmerix.gind.eventtype.GJaxbUpdateCampaignEvent;
import fr.belmerix.gind.generic.application.websocket.pubsub.TopicManager;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.websocket.command.WebsocketCommand;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;

import java.net.URL;

public class CampaignNotifierClient extends CampaignManagerNotifierClient {

	/**
	 * Set once by the constructor; every handler sends through it.
	 */
	private WebsocketCommand WEB_SOCKET_COMMAND = null;

	public CampaignNotifierClient(URL serverAddress, URL myAddress, WebsocketCommand webSocketCommand)
			throws Exception {
		super(serverAddress, myAddress);
		this.WEB_SOCKET_COMMAND = webSocketCommand;
	}

	/**
	 * Create events go only to the shared campaign topic, with no per-campaign send.
	 */
	public void onCreateCampaignEvent(GJaxbCreateCampaignEvent content) {
		try {
			GJaxbGetResult result = new GJaxbGetResult();
			result.setWebsocketId(
					TopicManager.getTopic(GJaxbTopicDefinition.CAMPAIGN, content.getCollaborationName(),
							content.getKnowledgeSpaceName()));
			// Produces a body of the form { "event" : ... } with the event's own JSON nested
			// inside.
			result.setJsonResult("{ \"event\" : "
					+ JSONJAXBContext.getInstance().marshallAnyElement(content)
					+ " }");
			WEB_SOCKET_COMMAND.getResult(result);
		} catch (Exception e) {
			// Failures in topic lookup, marshalling or sending are printed here, and the handler
			// returns normally.
			e.printStackTrace();
		}
	}

	public void onUpdateCampaignEvent(GJaxbUpdateCampaignEvent content) {
		try {
			GJaxbGetResult result = new GJaxbGetResult();
			result.setWebsocketId(
					TopicManager.getTopic(GJaxbTopicDefinition.CAMPAIGN, content.getCollaborationName(),
							content.getKnowledgeSpaceName()));
			result.setJsonResult("{ \"event\" : "
					+ JSONJAXBContext.getInstance().marshallAnyElement(content)
					+ " }");
			WEB_SOCKET_COMMAND.getResult(result);

			// Reuses the same result object and JSON, changing only the id to the campaign topic
			// with the campaign id appended directly, with no separator. If the first send throws,
			// this one is skipped, since both sends share one try block.
			if (content.getCampaign() != null) {
				result.setWebsocketId(
						TopicManager.getTopic(GJaxbTopicDefinition.CAMPAIGN, content.getCollaborationName(),
								content.getKnowledgeSpaceName()) + content.getCampaign().getCampaignId());
				WEB_SOCKET_COMMAND.getResult(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onAddSolutionEvent(GJaxbAddCampaignSolutionEvent content) {
		try {
			GJaxbGetResult result = new GJaxbGetResult();
			result.setWebsocketId(
					TopicManager.getTopic(GJaxbTopicDefinition.CAMPAIGN, content.getCollaborationName(),
							content.getKnowledgeSpaceName()));
			result.setJsonResult("{ \"event\" : "
					+ JSONJAXBContext.getInstance().marshallAnyElement(content)
					+ " }");
			WEB_SOCKET_COMMAND.getResult(result);

			// Same second send as in the update handler, on the topic with the campaign id
			// appended.
			if (content.getCampaign() != null) {
				result.setWebsocketId(
						TopicManager.getTopic(GJaxbTopicDefinition.CAMPAIGN, content.getCollaborationName(),
								content.getKnowledgeSpaceName()) + content.getCampaign().getCampaignId());
				WEB_SOCKET_COMMAND.getResult(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onRemoveSolutionEvent(GJaxbRemoveCampaignSolutionEvent content) {
		try {
			GJaxbGetResult result = new GJaxbGetResult();
			result.setWebsocketId(
					TopicManager.getTopic(GJaxbTopicDefinition.CAMPAIGN, content.getCollaborationName(),
							content.getKnowledgeSpaceName()));
			result.setJsonResult("{ \"event\" : "
					+ JSONJAXBContext.getInstance().marshallAnyElement(content)
					+ " }");
			WEB_SOCKET_COMMAND.getResult(result);

			// Same per-campaign resend for removed solutions, reusing the result already sent to
			// the shared topic.
			if (content.getCampaign() != null) {
				result.setWebsocketId(
						TopicManager.getTopic(GJaxbTopicDefinition.CAMPAIGN, content.getCollaborationName(),
								content.getKnowledgeSpaceName()) + content.getCampaign().getCampaignId());
				WEB_SOCKET_COMMAND.getResult(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
