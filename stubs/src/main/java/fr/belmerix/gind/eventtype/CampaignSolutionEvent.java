/* Stand-in for the platform's campaign solution events: a campaign event that also carries the solution. */
package fr.belmerix.gind.eventtype;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignSolution;

public abstract class CampaignSolutionEvent extends CampaignEvent {

    protected GJaxbCampaignSolution campaignSolution;

    public GJaxbCampaignSolution getCampaignSolution() {
        return campaignSolution;
    }

    public void setCampaignSolution(GJaxbCampaignSolution campaignSolution) {
        this.campaignSolution = campaignSolution;
    }
}
