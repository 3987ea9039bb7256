/* Stand-in for the platform's campaign event sent when a campaign is created. */
package fr.belmerix.gind.eventtype;

public class GJaxbCreateCampaignEvent extends CampaignEvent {
}
