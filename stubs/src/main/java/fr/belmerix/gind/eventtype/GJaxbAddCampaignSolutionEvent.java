/* Stand-in for the platform's campaign event sent when a solution is added to a campaign. */
package fr.belmerix.gind.eventtype;

public class GJaxbAddCampaignSolutionEvent extends CampaignSolutionEvent {
}
