/*
 * Exposes campaign operations as JSON HTTP endpoints under /{app}/r-iosepe/campaign, forwarding
 * each call to a remote campaign manager client built once from configuration. Most endpoints
 * follow the same path: build a request object, call the client, and marshal the response with
 * JSONJAXBContext, sometimes unwrapping the inner "campaign" or "campaignSolution" member so
 * callers get the bare object. Write operations stamp the caller's current collaboration and
 * knowledge space into the request. publishCampaign imports an uploaded campaign in a fixed order:
 * create it, add each solution under the new id, then read it back. createCampaign alone uses the
 * shared CoreResource, to find the project the campaign belongs to.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.campaign.manager.CampaignManagerItf;
import fr.belmerix.gind.campaign.manager.client.CampaignManagerClient;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbAddSolution;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbCreateCampaign;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbCreateCampaignResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbDeleteCampaign;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbDeleteCampaignResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbFindSolutionById;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbFindSolutionByIdResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbFindSolutionsByMetrics;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbFindSolutionsByMetricsResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbGetAllCampaignsWithoutResources;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbGetAllCampaignsWithoutResourcesResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbGetCampaign;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbGetCampaignResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbGetCampaignsWithoutResourcesByUser;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbGetCampaignsWithoutResourcesByUserResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbGetFailureSolutions;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbGetFailureSolutionsResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbGetSolutionsFromCampaign;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbGetSolutionsFromCampaignResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbUpdateCampaign;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbUpdateCampaignResponse;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignSolution;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbGlobalCampaign;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbStatusType;
import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.deduction.AbstractDeductionStrategy;
import fr.belmerix.gind.workflow.deduction.ProcessDeductionHelper;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.List;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/{app}/r-iosepe/campaign")
@Produces(MediaType.APPLICATION_JSON)
public class CampaignResource {

    private static Logger LOG = LoggerFactory.getLogger(CampaignResource.class.getName());

    /**
     * Remote client shared by every endpoint; it is created once in the constructor and never
     * replaced afterwards.
     */
    private CampaignManagerItf campaignClient = null;

    /**
     * Supplies the core client that createCampaign hands to the project lookup.
     */
    private CoreResource core = null;

    /**
     * Reads the campaign manager URL from the "campaign-manager" configuration property. The cast
     * expects a String there, and any failure to create the client propagates out of the
     * constructor.
     */
    public CampaignResource(Configuration conf,
                            CoreResource core) throws Exception{
        String campaignUrl = (String)conf.getProperties().get("campaign-manager");
        campaignClient = CampaignManagerClient.createClient(campaignUrl);

        this.core = core;
    }

    /**
     * Imports a campaign uploaded as a multipart JSON file holding a global campaign, meaning the
     * campaign plus its solutions. It returns the campaign as the manager stores it after the
     * import, marshalled as JSON.
     */
    @POST
    @Path("/publishCampaign")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public String publishCampaign(@Auth DWUser user,
                                  @FormDataParam("file") InputStream is,
                                  @FormDataParam("file") FormDataContentDisposition fileDetail,
                                  @QueryParam("data")String data) throws Exception{
        String json = null;

        try {
            // The whole upload is read into memory as a string before it is unmarshalled.
            String jsonFile = FileUtil.getContents(new BufferedInputStream(is));
            GJaxbGlobalCampaign campaign = (GJaxbGlobalCampaign) JSONJAXBContext.getInstance().unmarshall(jsonFile, GJaxbGlobalCampaign.class);

            // The id in the file is discarded. The campaign is created under the id the manager
            // returns, and every uploaded solution is re-linked to that id below.
            campaign.getCampaign().setCampaignId(null);
            // For a RUNNING campaign, both counters are recomputed from the uploaded solutions.
            // For example, 5 solutions of which 2 have isSuccess false give achieved 5 and
            // failures 2. Other statuses keep the counters from the file.
            if(campaign.getCampaign().getStatus().equals(GJaxbStatusType.RUNNING)){
                campaign.getCampaign().setNumberOfSolutionAchieved(campaign.getCampaignSolution().size());
                campaign.getCampaign().setNumberOfFailureSolution((int) campaign.getCampaignSolution().stream().filter(sc->!sc.isSuccess()).count());
            }

            // Creation sends only the campaign itself; the solutions are added one call at a time
            // after the id is known.
            GJaxbCreateCampaign request = new GJaxbCreateCampaign();
            request.setCampaign(campaign.getCampaign());

            // Scopes the creation to the caller's current collaboration and knowledge space.
            request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            request.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
            request.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());

            GJaxbCreateCampaignResponse response = this.campaignClient.createCampaign(request);

            // This loop must follow createCampaign, because each solution needs the new id. There
            // is one addSolution call per solution, so an exception midway leaves the campaign
            // created with only the solutions added before it.
            for(GJaxbCampaignSolution campaignSolution: campaign.getCampaignSolution()){
                campaignSolution.setCampaignId(response.getCampaignId());
                GJaxbAddSolution addSc = new GJaxbAddSolution();
                addSc.setCampaignSolution(campaignSolution);
                addSc.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                addSc.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
                addSc.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
                this.campaignClient.addSolution(addSc);
            }

            // Reads the campaign back so the response reflects what the manager stored, not the
            // uploaded data.
            GJaxbGetCampaign requestGet = new GJaxbGetCampaign();
            requestGet.setCampaignId(response.getCampaignId());
            GJaxbGetCampaignResponse responseGet = campaignClient.getCampaign(requestGet);

            // Marshals the whole get response, unlike getCampaignString, which unwraps the
            // campaign member.
            json = JSONJAXBContext.getInstance().marshallAnyElement(responseGet);

        }  catch (Exception e) {
            e.printStackTrace();
            // Exceptions go to manageError; if that call returns, json is still null and null is
            // returned.
            GindWebApplicationException.manageError(e, this);
        }
        return json;
    }

    /**
     * Returns only the inner "campaign" object of the serialised campaign, or null when the
     * manager returns no campaign.
     */
    @GET
    @Path("/campaigns/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getCampaignString(@Auth DWUser user, @PathParam("id") String id, @QueryParam("qId") String qId) throws Exception {
        
        GJaxbCampaign jsonCampaign = this.getCampaign(user, id, qId);

        if (jsonCampaign != null) {
            // Marshalling wraps the object under a "campaign" key; taking that member yields the
            // bare campaign JSON.
            return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(jsonCampaign)).getJSONObject("campaign").toString();
        }
        return null;
    }
    /**
     * Has no HTTP method annotation, so JAX-RS does not serve it as an endpoint; getCampaignString
     * calls it directly. The lookup uses the id alone, with no knowledge space attached to the
     * request.
     */
    public GJaxbCampaign getCampaign(@Auth DWUser user, @PathParam("id") String id, @QueryParam("qId") String qId) throws Exception {
        GJaxbCampaign jsonCampaign = null; 
        try {


            GJaxbGetCampaign requestGet = new GJaxbGetCampaign();
            requestGet.setCampaignId(id);
            GJaxbGetCampaignResponse responseGet = campaignClient.getCampaign(requestGet);
            jsonCampaign = responseGet.getCampaign();
        

        }  catch (Exception e) {
            e.printStackTrace();
            GindWebApplicationException.manageError(e, this);
        }
        return jsonCampaign;

    }

    /**
     * Looks up solutions by campaign id only. The list is returned as an object for the
     * framework's JSON provider to serialise, not as a pre-built string.
     */
    @GET
    @Path("/campaignSolutionsFromCampaign/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public List<GJaxbCampaignSolution> getCampaignSolutionsFromCampaign(@Auth DWUser user, @PathParam("id") String id, @QueryParam("qId") String qId) throws Exception {
        List<GJaxbCampaignSolution> campaignSolutions = null;
        try {
            GJaxbGetSolutionsFromCampaign parameters = new GJaxbGetSolutionsFromCampaign();
            parameters.setCampaignId(id);
            GJaxbGetSolutionsFromCampaignResponse responseGet = campaignClient.getSolutionsFromCampaign(parameters);
            campaignSolutions = responseGet.getCampaignSolution();
        }  catch (Exception e) {
            e.printStackTrace();
            GindWebApplicationException.manageError(e, this);
        }
        return campaignSolutions;
    }


    /**
     * The request body is taken whole as the campaign id string. Returns the solutions the manager
     * reports as failures for that campaign.
     */
    @POST
    @Path("/getFailureSolutions")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public List<GJaxbCampaignSolution> getFailureSolutions(@Auth DWUser user, String campaignId) throws Exception {

        GJaxbGetFailureSolutionsResponse responseGet =  null;


        try {
            
            GJaxbGetFailureSolutions requestGet = new GJaxbGetFailureSolutions();
            requestGet.setCampaignId(campaignId);
            responseGet = campaignClient.getFailureSolutions(requestGet);
            

        }  catch (Exception e) {
            e.printStackTrace();
            GindWebApplicationException.manageError(e, this);
        }
        return responseGet.getCampaignSolution();
    }

    /**
     * Returns every campaign, whatever the caller's identity, because the request is sent without
     * any fields set. The whole response object is marshalled, not an unwrapped array.
     */
    @POST
    @Path("/getAllCampaigns")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getAllCampaigns(@Auth DWUser user) throws Exception {

        // Checked only when JVM assertions are enabled; otherwise a null user passes through.
        assert (user != null);

        String res = null;

        try {

            GJaxbGetAllCampaignsWithoutResources request = new GJaxbGetAllCampaignsWithoutResources();

            GJaxbGetAllCampaignsWithoutResourcesResponse response = campaignClient.getAllCampaignsWithoutResources(request);

            res = JSONJAXBContext.getInstance().marshallAnyElement(response);

        } catch (Exception e) {
            e.printStackTrace();
            GindWebApplicationException.manageError(e, this);
        }
        return res;
    }

    /**
     * Admins get all campaigns; other users get only the campaigns the manager lists for their
     * user id. The result is a JSON array of bare campaign objects.
     */
    @GET
    @Path("/getCampaignsByUser")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getCampaignsByUser(@Auth DWUser user) throws Exception {

        assert (user != null);

        List<GJaxbCampaign> res = null;

        try {

            if (user.isAdmin()) {
                GJaxbGetAllCampaignsWithoutResources request = new GJaxbGetAllCampaignsWithoutResources();
                GJaxbGetAllCampaignsWithoutResourcesResponse response = campaignClient.getAllCampaignsWithoutResources(request);
                res = response.getCampaign();
            } else {
                GJaxbGetCampaignsWithoutResourcesByUser request = new GJaxbGetCampaignsWithoutResourcesByUser();
                request.setUserId(user.getUserId());
                GJaxbGetCampaignsWithoutResourcesByUserResponse response = campaignClient.getCampaignsWithoutResourcesByUser(request);
                res = response.getCampaign();
            }
        } catch (Exception e) {
            e.printStackTrace();
            GindWebApplicationException.manageError(e, this);
        }
        // Each campaign is marshalled separately and unwrapped from its "campaign" key, so the
        // output looks like [{...},{...}] rather than a list of wrappers.
        JSONArray array = new JSONArray();
        res.forEach(c->{
            try {
                array.put(new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(c)).getJSONObject("campaign"));
            } catch (Exception e) {
                e.printStackTrace();
                // Checked exceptions cannot leave the forEach lambda, so they are rethrown
                // unchecked, which stops building the array.
                throw new RuntimeException(e.getMessage(), e);
            }
        });
        return array.toString();
    }


    /**
     * Returns the bare solution JSON, unwrapped from its "campaignSolution" key, or null when no
     * solution comes back.
     */
    @GET
    @Path("/campaigns/{campaignId}/{campaignSolutionId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String findSolutionByIdString(@Auth DWUser user,
                                   @PathParam("campaignId") String campaignid, @PathParam("campaignSolutionId") String campaignSolutionId) throws Exception {
            System.out.println("*********************** campaignid: "+campaignid);
            System.out.println("*********************** campaignSolutionId: "+campaignSolutionId);
        GJaxbCampaignSolution campaignSolution = this.findSolutionById(user, campaignid, campaignSolutionId);

        if (campaignSolution != null) {
            System.out.println("*********************** : "+campaignSolution );
            return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(campaignSolution)).getJSONObject("campaignSolution").toString();
        }
        return null;
    }

    /**
     * Like getCampaign, it has no HTTP method annotation and is called directly by
     * findSolutionByIdString. The solution is identified by the pair of campaign id and solution
     * id.
     */
    public GJaxbCampaignSolution  findSolutionById(@Auth DWUser user,
                                                   @PathParam("campaignId") String campaignid, @PathParam("campaignSolutionId") String campaignSolutionId) throws Exception {

        GJaxbCampaignSolution campaignSolution = null;
        try {
            GJaxbFindSolutionById requestGet = new GJaxbFindSolutionById();
            requestGet.setCampaignId(campaignid);
            requestGet.setCampaignSolutionId(campaignSolutionId);
            GJaxbFindSolutionByIdResponse responseGet = campaignClient.findSolutionById(requestGet);
            campaignSolution= responseGet.getCampaignSolution();
        } catch (Exception e) {
            e.printStackTrace();
            GindWebApplicationException.manageError(e, this);
        }
        return campaignSolution;
    }

    /**
     * Forwards the request body to the manager unchanged and returns the response object for the
     * framework to serialise.
     */
    @POST
    @Path("/findSolutionsByMetrics")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public GJaxbFindSolutionsByMetricsResponse findSolutionsByMetrics(@Auth DWUser user, GJaxbFindSolutionsByMetrics request) throws Exception {
         GJaxbFindSolutionsByMetricsResponse responseFindSolutions = null;
         try {
              responseFindSolutions = this.campaignClient.findSolutionsByMetrics(request);
         } catch (Exception e) {
             e.printStackTrace();
             GindWebApplicationException.manageError(e, this);
         }
         return responseFindSolutions;
    }

    /**
     * The request body is the campaign name. The campaign is tied to the project found for the
     * caller's current collaboration and knowledge space, and creation itself is delegated to
     * createCampaignIfNotExist.
     */
    @POST
    @Path("/createCampaign")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String createCampaign(@Auth DWUser user, String campaignName) throws Exception {
        String jsonCampaign = null;
        try {

            // The project lookup goes through the core client held by CoreResource, so this
            // endpoint depends on the core service as well as the campaign manager.
            GJaxbNode project = ProcessDeductionHelper.getInstance().findProject(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), core.getCoreClient());
            GJaxbCampaign campaign = AbstractDeductionStrategy.createCampaignIfNotExist(this.campaignClient, campaignName, project, 0L,
                    user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName());
            // Only the id is returned, wrapped in a locally built create response, so callers get
            // the same JSON shape as a direct creation call.
            GJaxbCreateCampaignResponse response = new GJaxbCreateCampaignResponse();
            response.setCampaignId(campaign.getCampaignId());

            jsonCampaign = JSONJAXBContext.getInstance().marshallAnyElement(response);

        } catch (Exception e) {
            e.printStackTrace();
            GindWebApplicationException.manageError(e, this);
        }
        return jsonCampaign;
    }

    /**
     * Sends the submitted campaign as the replacement, scoped to the caller's current
     * collaboration and knowledge space, and returns the manager's update response as JSON.
     */
    @POST
    @Path("/updateCampaign")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String updateCampaign(@Auth DWUser user, GJaxbCampaign campaign) throws Exception {
        String jsonCampaign = null;
        try {

            GJaxbUpdateCampaign upReq = new GJaxbUpdateCampaign();
            upReq.setCampaign(campaign);
            // The target id comes from the submitted campaign, so the body must carry the id of
            // the campaign being changed.
            upReq.setCampaignId(campaign.getCampaignId());
            upReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            upReq.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
            upReq.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
            GJaxbUpdateCampaignResponse resp = this.campaignClient.updateCampaign(upReq);
            jsonCampaign = JSONJAXBContext.getInstance().marshallAnyElement(resp);

        } catch (Exception e) {
            e.printStackTrace();
            GindWebApplicationException.manageError(e, this);
        }
        return jsonCampaign;
    }

    /**
     * The request body is taken whole as the id of the campaign to delete. Returns the manager's
     * delete response marshalled as JSON.
     */
    @POST
    @Path("/deleteCampaign")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String deleteCampaign(@Auth DWUser user, String campaignId) throws Exception {
        String jsonCampaign = null;
        try {
            GJaxbDeleteCampaign request = new GJaxbDeleteCampaign();
            request.setCampaignId(campaignId);
            // Every delete sends this same fixed name and value property alongside the id.
            GJaxbProperty param = new GJaxbProperty();
            param.setName("runner");
            param.setValue("PRIO");
            request.getProperty().add(param);

            GJaxbDeleteCampaignResponse response = this.campaignClient.deleteCampaign(request);
            jsonCampaign = JSONJAXBContext.getInstance().marshallAnyElement(response);

        } catch (Exception e) {
            e.printStackTrace();
            GindWebApplicationException.manageError(e, this);
        }
        return jsonCampaign;
    }
}
