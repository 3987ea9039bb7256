/* Stand-in for the campaign manager's campaign solution: a JAXB-style bean that keeps the JSON fields it does not name. */
package fr.belmerix.gind.campaign.manager.data.model;

public class GJaxbCampaignSolution extends OpenBean {

    protected String campaignSolutionId;

    protected String campaignId;

    protected boolean success;

    public String getCampaignSolutionId() {
        return campaignSolutionId;
    }

    public void setCampaignSolutionId(String campaignSolutionId) {
        this.campaignSolutionId = campaignSolutionId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
