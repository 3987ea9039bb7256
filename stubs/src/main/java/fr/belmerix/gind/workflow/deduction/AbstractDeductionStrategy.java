/* Stand-in for the platform's deduction strategy type: what a process generator describes of itself. */
package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.campaign.manager.CampaignManagerItf;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbCreateCampaign;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbGetAllCampaignsWithoutResources;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbStatusType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public abstract class AbstractDeductionStrategy {

    public abstract String getName();

    public abstract String getDescription();

    public abstract String getJavascriptFunction();

    public abstract JSONObject getJavascriptFunctionParameters();

    public abstract List<String> getFavoriteDomains();

    /**
     * The campaign of this name created in the space, or a new RUNNING one with no solution yet, tied to the project's id (the number of
     * solutions the deduction may produce is not tracked here).
     */
    public static GJaxbCampaign createCampaignIfNotExist(CampaignManagerItf campaigns, String campaignName, GJaxbNode project, long numberOfSolutions,
            String collaborationName, String knowledgeSpaceName) throws Exception {
        for (GJaxbCampaign c : campaigns.getAllCampaignsWithoutResources(new GJaxbGetAllCampaignsWithoutResources()).getCampaign()) {
            if (Objects.equals(campaignName, c.getCampaignName()) && Objects.equals(collaborationName, c.getOtherProperties().get("collaborationName"))
                    && Objects.equals(knowledgeSpaceName, c.getOtherProperties().get("knowledgeSpaceName"))) {
                return c;
            }
        }
        GJaxbCampaign campaign = new GJaxbCampaign();
        campaign.setCampaignName(campaignName);
        campaign.setStatus(GJaxbStatusType.RUNNING);
        campaign.setNumberOfSolutionAchieved(0);
        campaign.setNumberOfFailureSolution(0);
        if (project != null) {
            campaign.getOtherProperties().put("projectId", project.getId());
        }
        GJaxbCreateCampaign req = new GJaxbCreateCampaign();
        req.setCampaign(campaign);
        req.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
        req.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
        req.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
        campaigns.createCampaign(req);
        return campaign;
    }
}
