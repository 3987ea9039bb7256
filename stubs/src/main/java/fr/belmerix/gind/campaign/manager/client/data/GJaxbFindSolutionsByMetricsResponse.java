/* Stand-in for the campaign manager's findSolutionsByMetrics response: a plain JAXB-style bean. */
package fr.belmerix.gind.campaign.manager.client.data;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignSolution;
import java.util.ArrayList;
import java.util.List;

public class GJaxbFindSolutionsByMetricsResponse {

    protected List<GJaxbCampaignSolution> campaignSolution;

    public List<GJaxbCampaignSolution> getCampaignSolution() {
        if (campaignSolution == null) {
            campaignSolution = new ArrayList<GJaxbCampaignSolution>();
        }
        return campaignSolution;
    }
}
