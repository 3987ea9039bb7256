/* Stand-in for the platform's campaign event sent when a campaign is updated. */
package fr.belmerix.gind.eventtype;

public class GJaxbUpdateCampaignEvent extends CampaignEvent {
}
