/* Stand-in for the campaign manager's findSolutionById response: a plain JAXB-style bean. */
package fr.belmerix.gind.campaign.manager.client.data;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignSolution;

public class GJaxbFindSolutionByIdResponse {

    protected GJaxbCampaignSolution campaignSolution;

    public GJaxbCampaignSolution getCampaignSolution() {
        return campaignSolution;
    }

    public void setCampaignSolution(GJaxbCampaignSolution campaignSolution) {
        this.campaignSolution = campaignSolution;
    }
}
