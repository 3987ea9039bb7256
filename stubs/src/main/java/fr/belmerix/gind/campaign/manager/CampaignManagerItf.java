/* Stand-in for the campaign manager service interface: the operations that the project calls. */
package fr.belmerix.gind.campaign.manager;

import fr.belmerix.gind.campaign.manager.client.data.*;

public interface CampaignManagerItf {

    GJaxbCreateCampaignResponse createCampaign(GJaxbCreateCampaign req) throws Exception;

    void addSolution(GJaxbAddSolution req) throws Exception;

    GJaxbGetCampaignResponse getCampaign(GJaxbGetCampaign req) throws Exception;

    GJaxbGetSolutionsFromCampaignResponse getSolutionsFromCampaign(GJaxbGetSolutionsFromCampaign req) throws Exception;

    GJaxbGetFailureSolutionsResponse getFailureSolutions(GJaxbGetFailureSolutions req) throws Exception;

    GJaxbGetAllCampaignsWithoutResourcesResponse getAllCampaignsWithoutResources(GJaxbGetAllCampaignsWithoutResources req) throws Exception;

    GJaxbGetCampaignsWithoutResourcesByUserResponse getCampaignsWithoutResourcesByUser(GJaxbGetCampaignsWithoutResourcesByUser req) throws Exception;

    GJaxbFindSolutionByIdResponse findSolutionById(GJaxbFindSolutionById req) throws Exception;

    GJaxbFindSolutionsByMetricsResponse findSolutionsByMetrics(GJaxbFindSolutionsByMetrics req) throws Exception;

    GJaxbUpdateCampaignResponse updateCampaign(GJaxbUpdateCampaign req) throws Exception;

    GJaxbDeleteCampaignResponse deleteCampaign(GJaxbDeleteCampaign req) throws Exception;
}
