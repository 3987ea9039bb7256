/* Stand-in for the campaign manager's addSolution request: a plain JAXB-style bean. */
package fr.belmerix.gind.campaign.manager.client.data;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignSolution;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

public class GJaxbAddSolution {

    protected GJaxbCampaignSolution campaignSolution;

    protected GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace;

    public GJaxbCampaignSolution getCampaignSolution() {
        return campaignSolution;
    }

    public void setCampaignSolution(GJaxbCampaignSolution campaignSolution) {
        this.campaignSolution = campaignSolution;
    }

    public GJaxbSelectedKnowledgeSpace getSelectedKnowledgeSpace() {
        return selectedKnowledgeSpace;
    }

    public void setSelectedKnowledgeSpace(GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace) {
        this.selectedKnowledgeSpace = selectedKnowledgeSpace;
    }
}
