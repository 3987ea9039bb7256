/* Stand-in for the campaign manager's deleteCampaign request: a plain JAXB-style bean. */
package fr.belmerix.gind.campaign.manager.client.data;

import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import java.util.ArrayList;
import java.util.List;

public class GJaxbDeleteCampaign {

    protected String campaignId;

    protected List<GJaxbProperty> property;

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public List<GJaxbProperty> getProperty() {
        if (property == null) {
            property = new ArrayList<GJaxbProperty>();
        }
        return property;
    }
}
