/* Stand-in for the campaign manager's getCampaignsWithoutResourcesByUser response: a plain JAXB-style bean. */
package fr.belmerix.gind.campaign.manager.client.data;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import java.util.ArrayList;
import java.util.List;

public class GJaxbGetCampaignsWithoutResourcesByUserResponse {

    protected List<GJaxbCampaign> campaign;

    public List<GJaxbCampaign> getCampaign() {
        if (campaign == null) {
            campaign = new ArrayList<GJaxbCampaign>();
        }
        return campaign;
    }
}
