/* Stand-in for the campaign manager's findSolutionById request: a plain JAXB-style bean. */
package fr.belmerix.gind.campaign.manager.client.data;

public class GJaxbFindSolutionById {

    protected String campaignId;

    protected String campaignSolutionId;

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getCampaignSolutionId() {
        return campaignSolutionId;
    }

    public void setCampaignSolutionId(String campaignSolutionId) {
        this.campaignSolutionId = campaignSolutionId;
    }
}
