/* Stand-in for the campaign manager's campaign with its solutions: a plain JAXB-style bean. */
package fr.belmerix.gind.campaign.manager.data.model;

import java.util.ArrayList;
import java.util.List;

public class GJaxbGlobalCampaign {

    protected GJaxbCampaign campaign;

    protected List<GJaxbCampaignSolution> campaignSolution;

    public GJaxbCampaign getCampaign() {
        return campaign;
    }

    public void setCampaign(GJaxbCampaign campaign) {
        this.campaign = campaign;
    }

    public List<GJaxbCampaignSolution> getCampaignSolution() {
        if (campaignSolution == null) {
            campaignSolution = new ArrayList<GJaxbCampaignSolution>();
        }
        return campaignSolution;
    }
}
