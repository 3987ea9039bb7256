/* Stand-in for the campaign manager client: the in-process campaign manager. Campaigns and solutions live in the storage
   service's collections (testCampaigns {"campaign":…}, solutionsCampaigns {"campaignSolution":…}), whose _id is their id;
   its events go to the notifier clients subscribed to its address in the in-process registry. */
package fr.belmerix.gind.campaign.manager.client;

import fr.belmerix.gind.campaign.manager.CampaignManagerItf;
import fr.belmerix.gind.campaign.manager.client.data.*;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignSolution;
import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.eventtype.*;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.storage.GJaxbPut;
import fr.belmerix.gind.storage.GJaxbQuery;
import fr.belmerix.gind.storage.GJaxbRemove;
import fr.belmerix.gind.storage.GJaxbUpdate;
import fr.belmerix.gind.storage.Storage;
import fr.belmerix.gind.storage.client.StorageClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class CampaignManagerClient implements CampaignManagerItf {

    public static final String CAMPAIGNS = "testCampaigns";

    public static final String SOLUTIONS = "solutionsCampaigns";

    private static final Map<String, CampaignManagerClient> MANAGERS = new ConcurrentHashMap<String, CampaignManagerClient>();

    private final String address;

    private final Storage storage = StorageClient.createClient("storage");

    private CampaignManagerClient(String address) {
        this.address = address;
    }

    /** One manager per address; all of them share the same collections. */
    public static CampaignManagerItf createClient(String address) {
        return MANAGERS.computeIfAbsent(String.valueOf(address), CampaignManagerClient::new);
    }

    // ---- storage

    private List<JSONObject> find(String collection, JSONObject filter) throws Exception {
        GJaxbQuery q = new GJaxbQuery();
        q.setCollection(collection);
        q.setQuery(filter.toString());
        List<JSONObject> res = new ArrayList<JSONObject>();
        for (Object e : storage.query(q).getAny()) {
            res.add(new JSONObject(((Element) e).getTextContent()));
        }
        return res;
    }

    private JSONObject findById(String collection, String id, JSONObject filter) throws Exception {
        if (id == null || !ObjectId.isValid(id)) {
            return null;
        }
        List<JSONObject> res = find(collection, filter.put("_id", oid(id)));
        return res.isEmpty() ? null : res.get(0);
    }

    private static JSONObject oid(String id) {
        return new JSONObject().put("$oid", id);
    }

    private static Element json(JSONObject doc) throws Exception {
        Element e = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().newDocument().createElementNS(StorageClient.JSON_NS, "jgind:json");
        e.appendChild(e.getOwnerDocument().createCDATASection(doc.toString()));
        return e;
    }

    private void put(String collection, JSONObject doc) throws Exception {
        GJaxbPut p = new GJaxbPut();
        p.setCollection(collection);
        p.setAny(json(doc));
        storage.put(p);
    }

    private void update(String collection, JSONObject doc) throws Exception {
        GJaxbUpdate u = new GJaxbUpdate();
        u.setCollection(collection);
        u.setId(doc.getJSONObject("_id").getString("$oid"));
        u.setAny(json(doc));
        storage.update(u);
    }

    private void remove(String collection, JSONObject doc) throws Exception {
        GJaxbRemove r = new GJaxbRemove();
        r.setCollection(collection);
        r.setId(doc.getJSONObject("_id").getString("$oid"));
        storage.remove(r);
    }

    // ---- beans <-> JSON

    private static JSONObject toJson(Object bean, String root) throws Exception {
        return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(bean)).getJSONObject(root);
    }

    private static GJaxbCampaign campaign(JSONObject doc) throws Exception {
        return JSONJAXBContext.getInstance().unmarshall(new JSONObject().put("campaign", doc.getJSONObject("campaign")).toString(), GJaxbCampaign.class);
    }

    private static GJaxbCampaignSolution solution(JSONObject doc) throws Exception {
        return JSONJAXBContext.getInstance().unmarshall(new JSONObject().put("campaignSolution", doc.getJSONObject("campaignSolution")).toString(),
                GJaxbCampaignSolution.class);
    }

    private List<GJaxbCampaignSolution> solutions(JSONObject filter) throws Exception {
        List<GJaxbCampaignSolution> res = new ArrayList<GJaxbCampaignSolution>();
        for (JSONObject doc : find(SOLUTIONS, filter)) {
            res.add(solution(doc));
        }
        return res;
    }

    private List<GJaxbCampaign> campaigns(JSONObject filter) throws Exception {
        List<GJaxbCampaign> res = new ArrayList<GJaxbCampaign>();
        for (JSONObject doc : find(CAMPAIGNS, filter)) {
            res.add(campaign(doc));
        }
        return res;
    }

    /** The space of the request, else the one the campaign was created in. */
    private static String space(GJaxbSelectedKnowledgeSpace sks, JSONObject doc, boolean collaboration) {
        String v = sks == null ? null : collaboration ? sks.getCollaborationName() : sks.getKnowledgeName();
        return v != null ? v : doc.getJSONObject("campaign").optString(collaboration ? "collaborationName" : "knowledgeSpaceName", null);
    }

    // ---- events

    private void fire(CampaignEvent event, GJaxbSelectedKnowledgeSpace sks, JSONObject campaignDoc, GJaxbCampaign campaign) {
        event.setCollaborationName(space(sks, campaignDoc, true));
        event.setKnowledgeSpaceName(space(sks, campaignDoc, false));
        event.setCampaign(campaign);
        for (Object subscriber : LocalRegistry.getInstance().findSubscribers(address, null)) {
            if (subscriber instanceof CampaignManagerNotifierClient client) {
                client.deliver(event);
            }
        }
    }

    // ---- operations

    @Override
    public GJaxbCreateCampaignResponse createCampaign(GJaxbCreateCampaign req) throws Exception {
        if (req.getCampaign() == null) {
            throw new Exception("createCampaign needs a campaign");
        }
        String id = new ObjectId().toHexString();
        req.getCampaign().setCampaignId(id);
        // the campaign keeps the space it was created in
        GJaxbSelectedKnowledgeSpace sks = req.getSelectedKnowledgeSpace();
        if (sks != null) {
            req.getCampaign().getOtherProperties().putIfAbsent("collaborationName", sks.getCollaborationName());
            req.getCampaign().getOtherProperties().putIfAbsent("knowledgeSpaceName", sks.getKnowledgeName());
        }
        JSONObject doc = new JSONObject().put("_id", oid(id)).put("campaign", toJson(req.getCampaign(), "campaign"));
        put(CAMPAIGNS, doc);
        fire(new GJaxbCreateCampaignEvent(), req.getSelectedKnowledgeSpace(), doc, req.getCampaign());
        GJaxbCreateCampaignResponse res = new GJaxbCreateCampaignResponse();
        res.setCampaignId(id);
        return res;
    }

    @Override
    public void addSolution(GJaxbAddSolution req) throws Exception {
        GJaxbCampaignSolution sol = req.getCampaignSolution();
        JSONObject campaignDoc = sol == null ? null : findById(CAMPAIGNS, sol.getCampaignId(), new JSONObject());
        if (campaignDoc == null) {
            throw new Exception("No campaign " + (sol == null ? null : sol.getCampaignId()));
        }
        String id = new ObjectId().toHexString();
        sol.setCampaignSolutionId(id);
        put(SOLUTIONS, new JSONObject().put("_id", oid(id)).put("campaignSolution", toJson(sol, "campaignSolution")));
        GJaxbAddCampaignSolutionEvent event = new GJaxbAddCampaignSolutionEvent();
        event.setCampaignSolution(sol);
        fire(event, req.getSelectedKnowledgeSpace(), campaignDoc, campaign(campaignDoc));
    }

    @Override
    public GJaxbGetCampaignResponse getCampaign(GJaxbGetCampaign req) throws Exception {
        JSONObject doc = findById(CAMPAIGNS, req.getCampaignId(), new JSONObject());
        GJaxbGetCampaignResponse res = new GJaxbGetCampaignResponse();
        res.setCampaign(doc == null ? null : campaign(doc));
        return res;
    }

    @Override
    public GJaxbGetSolutionsFromCampaignResponse getSolutionsFromCampaign(GJaxbGetSolutionsFromCampaign req) throws Exception {
        GJaxbGetSolutionsFromCampaignResponse res = new GJaxbGetSolutionsFromCampaignResponse();
        res.getCampaignSolution().addAll(solutions(new JSONObject().put("campaignSolution.campaignId", req.getCampaignId())));
        return res;
    }

    @Override
    public GJaxbGetFailureSolutionsResponse getFailureSolutions(GJaxbGetFailureSolutions req) throws Exception {
        GJaxbGetFailureSolutionsResponse res = new GJaxbGetFailureSolutionsResponse();
        res.getCampaignSolution().addAll(solutions(new JSONObject().put("campaignSolution.campaignId", req.getCampaignId()).put("campaignSolution.success", false)));
        return res;
    }

    /** The campaigns alone, without their solutions. */
    @Override
    public GJaxbGetAllCampaignsWithoutResourcesResponse getAllCampaignsWithoutResources(GJaxbGetAllCampaignsWithoutResources req) throws Exception {
        GJaxbGetAllCampaignsWithoutResourcesResponse res = new GJaxbGetAllCampaignsWithoutResourcesResponse();
        res.getCampaign().addAll(campaigns(new JSONObject()));
        return res;
    }

    /** The campaigns whose userId is the user's. */
    @Override
    public GJaxbGetCampaignsWithoutResourcesByUserResponse getCampaignsWithoutResourcesByUser(GJaxbGetCampaignsWithoutResourcesByUser req) throws Exception {
        GJaxbGetCampaignsWithoutResourcesByUserResponse res = new GJaxbGetCampaignsWithoutResourcesByUserResponse();
        res.getCampaign().addAll(campaigns(new JSONObject().put("campaign.userId", String.valueOf(req.getUserId()))));
        return res;
    }

    @Override
    public GJaxbFindSolutionByIdResponse findSolutionById(GJaxbFindSolutionById req) throws Exception {
        JSONObject doc = findById(SOLUTIONS, req.getCampaignSolutionId(), new JSONObject().put("campaignSolution.campaignId", req.getCampaignId()));
        GJaxbFindSolutionByIdResponse res = new GJaxbFindSolutionByIdResponse();
        res.setCampaignSolution(doc == null ? null : solution(doc));
        return res;
    }

    /**
     * The solutions (of the campaign, when one is given) that meet every metric: the indicator of that name has a simulated value (precise,
     * or the span of its ranges) within the metric's bounds.
     */
    @Override
    public GJaxbFindSolutionsByMetricsResponse findSolutionsByMetrics(GJaxbFindSolutionsByMetrics req) throws Exception {
        JSONObject filter = req.getCampaignId() == null ? new JSONObject() : new JSONObject().put("campaignSolution.campaignId", req.getCampaignId());
        GJaxbFindSolutionsByMetricsResponse res = new GJaxbFindSolutionsByMetricsResponse();
        for (JSONObject doc : find(SOLUTIONS, filter)) {
            if (req.getMetric().stream().allMatch(m -> meets(doc.getJSONObject("campaignSolution").optJSONArray("indicator"), m))) {
                res.getCampaignSolution().add(solution(doc));
            }
        }
        return res;
    }

    private static boolean meets(JSONArray indicators, GJaxbFindSolutionsByMetrics.Metric metric) {
        for (int i = 0; indicators != null && i < indicators.length(); i++) {
            JSONObject ind = indicators.optJSONObject(i);
            JSONObject value = ind == null || !String.valueOf(metric.getName()).equals(ind.optString("name")) ? null
                    : ind.optJSONObject("indicatorValue") == null ? null : ind.getJSONObject("indicatorValue").optJSONObject("simulatedValue");
            if (value == null) {
                continue;
            }
            double lo = value.optDouble("precise"), hi = lo;
            JSONArray ranges = value.optJSONArray("ranges");
            if (Double.isNaN(lo) && ranges != null && !ranges.isEmpty()) {
                lo = Double.MAX_VALUE;
                hi = -Double.MAX_VALUE;
                for (int r = 0; r < ranges.length(); r++) {
                    lo = Math.min(lo, ranges.getJSONObject(r).optDouble("min", ranges.getJSONObject(r).optDouble("max")));
                    hi = Math.max(hi, ranges.getJSONObject(r).optDouble("max", ranges.getJSONObject(r).optDouble("min")));
                }
            }
            return !Double.isNaN(lo) && !Double.isNaN(hi) && (metric.getMin() == null || lo >= metric.getMin()) && (metric.getMax() == null || hi <= metric.getMax());
        }
        return false;
    }

    /**
     * Replaces the campaign (its id kept) when one is given, then writes each `set` value at its dotted path of the stored document
     * ("campaign.prospectiveDecision"). An unknown campaign, or a path that crosses a value that is not an object, gives !success and
     * changes nothing.
     */
    @Override
    public GJaxbUpdateCampaignResponse updateCampaign(GJaxbUpdateCampaign req) throws Exception {
        GJaxbUpdateCampaignResponse res = new GJaxbUpdateCampaignResponse();
        String id = req.getCampaignId() != null ? req.getCampaignId() : req.getCampaign() == null ? null : req.getCampaign().getCampaignId();
        JSONObject doc = findById(CAMPAIGNS, id, new JSONObject());
        if (doc == null) {
            return res;
        }
        if (req.getCampaign() != null) {
            req.getCampaign().setCampaignId(id);
            JSONObject campaign = toJson(req.getCampaign(), "campaign");
            for (String key : new String[] { "collaborationName", "knowledgeSpaceName" }) {
                if (!campaign.has(key)) {
                    campaign.putOpt(key, doc.getJSONObject("campaign").opt(key));
                }
            }
            doc.put("campaign", campaign);
        }
        for (GJaxbUpdateCampaign.Set set : req.getSet()) {
            String[] path = String.valueOf(set.getName()).split("\\.");
            JSONObject at = doc;
            for (int i = 0; i < path.length - 1 && at != null; i++) {
                if (!at.has(path[i])) {
                    at.put(path[i], new JSONObject());
                }
                at = at.optJSONObject(path[i]);
            }
            if (at == null || path[path.length - 1].isEmpty() || path[0].equals("_id")) {
                return res;
            }
            at.put(path[path.length - 1], set.getValue() == null ? JSONObject.NULL : set.getValue());
        }
        update(CAMPAIGNS, doc);
        res.setSuccess(true);
        fire(new GJaxbUpdateCampaignEvent(), req.getSelectedKnowledgeSpace(), doc, campaign(doc));
        return res;
    }

    /** Removes the campaign and its solutions (the runner property names the engine that ran them; nothing runs them here). */
    @Override
    public GJaxbDeleteCampaignResponse deleteCampaign(GJaxbDeleteCampaign req) throws Exception {
        GJaxbDeleteCampaignResponse res = new GJaxbDeleteCampaignResponse();
        JSONObject doc = findById(CAMPAIGNS, req.getCampaignId(), new JSONObject());
        if (doc == null) {
            return res;
        }
        GJaxbCampaign campaign = campaign(doc);
        for (JSONObject sol : find(SOLUTIONS, new JSONObject().put("campaignSolution.campaignId", req.getCampaignId()))) {
            remove(SOLUTIONS, sol);
            GJaxbRemoveCampaignSolutionEvent event = new GJaxbRemoveCampaignSolutionEvent();
            event.setCampaignSolution(solution(sol));
            fire(event, null, doc, campaign);
        }
        remove(CAMPAIGNS, doc);
        res.setSuccess(true);
        return res;
    }
}
