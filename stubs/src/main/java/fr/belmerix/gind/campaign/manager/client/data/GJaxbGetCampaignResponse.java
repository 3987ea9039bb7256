/* Stand-in for the campaign manager's getCampaign response: a plain JAXB-style bean. */
package fr.belmerix.gind.campaign.manager.client.data;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;

public class GJaxbGetCampaignResponse {

    protected GJaxbCampaign campaign;

    public GJaxbCampaign getCampaign() {
        return campaign;
    }

    public void setCampaign(GJaxbCampaign campaign) {
        this.campaign = campaign;
    }
}
