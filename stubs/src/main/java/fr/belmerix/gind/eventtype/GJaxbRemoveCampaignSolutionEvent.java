/* Stand-in for the platform's campaign event sent when a solution is removed from a campaign. */
package fr.belmerix.gind.eventtype;

public class GJaxbRemoveCampaignSolutionEvent extends CampaignSolutionEvent {
}
