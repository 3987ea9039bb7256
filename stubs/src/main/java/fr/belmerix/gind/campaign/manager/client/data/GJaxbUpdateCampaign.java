/* Stand-in for the campaign manager's updateCampaign request: a plain JAXB-style bean. */
package fr.belmerix.gind.campaign.manager.client.data;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import java.util.ArrayList;
import java.util.List;

public class GJaxbUpdateCampaign {

    protected String campaignId;

    protected GJaxbCampaign campaign;

    protected List<Set> set;

    protected GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace;

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public GJaxbCampaign getCampaign() {
        return campaign;
    }

    public void setCampaign(GJaxbCampaign campaign) {
        this.campaign = campaign;
    }

    public List<Set> getSet() {
        if (set == null) {
            set = new ArrayList<Set>();
        }
        return set;
    }

    public GJaxbSelectedKnowledgeSpace getSelectedKnowledgeSpace() {
        return selectedKnowledgeSpace;
    }

    public void setSelectedKnowledgeSpace(GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace) {
        this.selectedKnowledgeSpace = selectedKnowledgeSpace;
    }

    /** A value to write at a dotted path of the stored campaign, such as "campaign.prospectiveDecision". */
    public static class Set {

        protected String name;

        protected String value;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
