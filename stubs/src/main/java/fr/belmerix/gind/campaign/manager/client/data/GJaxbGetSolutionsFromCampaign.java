/* Stand-in for the campaign manager's getSolutionsFromCampaign request: a plain JAXB-style bean. */
package fr.belmerix.gind.campaign.manager.client.data;

public class GJaxbGetSolutionsFromCampaign {

    protected String campaignId;

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }
}
