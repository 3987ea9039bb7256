/* Stand-in for the campaign manager's campaign: a JAXB-style bean that keeps the JSON fields it does not name. */
package fr.belmerix.gind.campaign.manager.data.model;

public class GJaxbCampaign extends OpenBean {

    protected String campaignId;

    protected String campaignName;

    protected GJaxbStatusType status;

    protected Integer numberOfSolutionAchieved;

    protected Integer numberOfFailureSolution;

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }

    public GJaxbStatusType getStatus() {
        return status;
    }

    public void setStatus(GJaxbStatusType status) {
        this.status = status;
    }

    public Integer getNumberOfSolutionAchieved() {
        return numberOfSolutionAchieved;
    }

    public void setNumberOfSolutionAchieved(Integer numberOfSolutionAchieved) {
        this.numberOfSolutionAchieved = numberOfSolutionAchieved;
    }

    public Integer getNumberOfFailureSolution() {
        return numberOfFailureSolution;
    }

    public void setNumberOfFailureSolution(Integer numberOfFailureSolution) {
        this.numberOfFailureSolution = numberOfFailureSolution;
    }
}
