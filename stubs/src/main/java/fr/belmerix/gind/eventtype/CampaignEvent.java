/* Stand-in for the platform's campaign events: the space of the event and the campaign it is about. */
package fr.belmerix.gind.eventtype;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;

public abstract class CampaignEvent {

    protected String collaborationName;

    protected String knowledgeSpaceName;

    protected GJaxbCampaign campaign;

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

    public GJaxbCampaign getCampaign() {
        return campaign;
    }

    public void setCampaign(GJaxbCampaign campaign) {
        this.campaign = campaign;
    }
}
