/* Stand-in for the progress of a deduction: the space, the projection it serves, and a report or an error. */
package fr.belmerix.gind.workflow.report;

/**
 * Plain bean with no logic: each field is stored and read back unchanged, with no defaults and no
 * checks, so any field that was never set reads as null, including the Boolean prospective flag.
 */
public class GJaxbDeductionProgress {

    protected String collaborationName;

    protected String knowledgeSpaceName;

    protected Boolean prospective;

    protected String projectionSpaceId;

    protected String errorReport;

    protected GJaxbDeductionReport deductionReport;

    protected String campaignId;

    protected String campaignName;

    public String getCollaborationName() {
        return collaborationName;
    }

    public void setCollaborationName(String collaborationName) {
        this.collaborationName = collaborationName;
    }

    public String getKnowledgeSpaceName() {
        return knowledgeSpaceName;
    }

    public void setKnowledgeSpaceName(String knowledgeSpaceName) {
        this.knowledgeSpaceName = knowledgeSpaceName;
    }

    public Boolean isProspective() {
        return prospective;
    }

    public void setProspective(Boolean prospective) {
        this.prospective = prospective;
    }

    public String getProjectionSpaceId() {
        return projectionSpaceId;
    }

    public void setProjectionSpaceId(String projectionSpaceId) {
        this.projectionSpaceId = projectionSpaceId;
    }

    public String getErrorReport() {
        return errorReport;
    }

    public void setErrorReport(String errorReport) {
        this.errorReport = errorReport;
    }

    public GJaxbDeductionReport getDeductionReport() {
        return deductionReport;
    }

    public void setDeductionReport(GJaxbDeductionReport deductionReport) {
        this.deductionReport = deductionReport;
    }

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
}
