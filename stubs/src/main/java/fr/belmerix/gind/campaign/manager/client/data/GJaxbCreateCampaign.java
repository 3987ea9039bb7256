/* Stand-in for the campaign manager's createCampaign request: a plain JAXB-style bean. */
package fr.belmerix.gind.campaign.manager.client.data;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

public class GJaxbCreateCampaign {

    protected GJaxbCampaign campaign;

    protected GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace;

    public GJaxbCampaign getCampaign() {
        return campaign;
    }

    public void setCampaign(GJaxbCampaign campaign) {
        this.campaign = campaign;
    }

    public GJaxbSelectedKnowledgeSpace getSelectedKnowledgeSpace() {
        return selectedKnowledgeSpace;
    }

    public void setSelectedKnowledgeSpace(GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace) {
        this.selectedKnowledgeSpace = selectedKnowledgeSpace;
    }
}
