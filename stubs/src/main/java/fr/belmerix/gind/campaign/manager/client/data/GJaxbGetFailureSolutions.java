/* Stand-in for the campaign manager's getFailureSolutions request: a plain JAXB-style bean. */
package fr.belmerix.gind.campaign.manager.client.data;

public class GJaxbGetFailureSolutions {

    protected String campaignId;

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }
}
