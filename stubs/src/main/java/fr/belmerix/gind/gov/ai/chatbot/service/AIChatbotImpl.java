/* Stand-in for the AI chatbot service (the LLM host is not rebuilt): answers from the request's own data and the RAG documents it was given. */
package fr.belmerix.gind.gov.ai.chatbot.service;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.gov.ai.chatbot.service.util.PhotosHelper;
import fr.belmerix.gind.gov.ai_chatbot.*;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.tweet.GJaxbMediaObject;
import fr.belmerix.gind.tweet.GJaxbTweetObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AIChatbotImpl implements AiChatbot {

    private static final String COLLAB = "http://fr.belmerix.gind/collaborative-model";

    private static final Pattern DECLARATION = Pattern.compile("\\b(?:class|interface|enum|record|def|function|func|fn)\\s+([A-Za-z_$][\\w$]*)|([A-Za-z_$][\\w$]*)\\s*\\([^;(){}]*\\)\\s*(?:throws\\s+[\\w.,\\s]+)?\\{");

    private static final Set<String> NOT_DECLARATIONS = new HashSet<String>(Arrays.asList("if", "for", "while", "switch", "catch", "synchronized", "try", "return", "else", "do"));

    private final Map<String, Map<String, GJaxbExternalResourceType>> rag = new ConcurrentHashMap<String, Map<String, GJaxbExternalResourceType>>();

    public static File getOrCreateRAGDirectory(GJaxbContext context) {
        File dir = ragDirectory(context);
        dir.mkdirs();
        return dir;
    }

    private static File ragDirectory(GJaxbContext context) {
        File base = new File(System.getProperty("java.io.tmpdir"), "ai-chatbot-rag");
        return new File(new File(base, friendly(context == null ? null : context.getCurrentCollaborationName())), friendly(context == null ? null : context.getCurrentKnowledgeSpaceName()));
    }

    private static String friendly(String name) {
        return name == null || name.isBlank() ? "_" : RegExpHelper.toRegexFriendlyName(name);
    }

    private Map<String, GJaxbExternalResourceType> documents(GJaxbContext context) {
        return rag.computeIfAbsent(ragDirectory(context).getAbsolutePath(), k -> Collections.synchronizedMap(new LinkedHashMap<String, GJaxbExternalResourceType>()));
    }

    private static FaultMessage fault(Exception e) {
        return new FaultMessage(e.getMessage(), null, e);
    }

    // ---------- text ----------

    private static Set<String> tokens(String text) {
        Set<String> res = new LinkedHashSet<String>();
        if (text != null) {
            for (String t : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                if (!t.isEmpty()) {
                    res.add(t);
                }
            }
        }
        return res;
    }

    private static double similarity(String a, String b) {
        Set<String> ta = tokens(a);
        Set<String> tb = tokens(b);
        if (ta.isEmpty() && tb.isEmpty()) {
            return 1;
        }
        Set<String> inter = new HashSet<String>(ta);
        inter.retainAll(tb);
        Set<String> union = new HashSet<String>(ta);
        union.addAll(tb);
        return (double) inter.size() / union.size();
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private JSONObject answer(GJaxbQuery q, List<GJaxbPictureInput> pictures) {
        JSONObject json = new JSONObject();
        json.put("systemMessage", q.getSystemMessage());
        json.put("userMessage", new JSONArray(q.getUserMessage()));
        if (q.getContext() != null) {
            json.put("collaborationName", q.getContext().getCurrentCollaborationName());
            json.put("knowledgeSpaceName", q.getContext().getCurrentKnowledgeSpaceName());
        }
        JSONArray pics = new JSONArray();
        for (GJaxbPictureInput p : pictures) {
            int size = p.getPictureDataEncodedBase64() == null ? 0 : Base64.getMimeDecoder().decode(p.getPictureDataEncodedBase64()).length;
            pics.put(new JSONObject().put("pictureId", p.getPictureId()).put("mimeType", p.getPictureMimeType()).put("size", size));
        }
        json.put("pictures", pics);
        String text = String.join("\n", q.getUserMessage());
        String[] parts = text.split("\n", 2);
        json.put("pertinence", parts.length < 2 ? 0 : similarity(parts[0], parts[1]));
        json.put("explanation", "share of the words of the first line of the user message that the rest of it also uses");
        Set<String> asked = tokens(text);
        JSONArray docs = new JSONArray();
        Map<String, GJaxbExternalResourceType> known = documents(q.getContext());
        synchronized (known) {
            for (GJaxbExternalResourceType d : known.values()) {
                Set<String> words = tokens(d.getData() == null ? "" : new String(d.getData(), StandardCharsets.UTF_8));
                words.retainAll(asked);
                if (!words.isEmpty()) {
                    docs.put(d.getId());
                }
            }
        }
        json.put("documents", docs);
        for (String m : q.getUserMessage()) {
            String t = m == null ? "" : m.trim();
            if (t.startsWith("{") && t.endsWith("}")) {
                try {
                    JSONObject o = new JSONObject(t);
                    for (String k : o.keySet()) {
                        json.put(k, o.get(k));
                    }
                } catch (JSONException e) {
                    // not a JSON object: already echoed as text
                }
            }
        }
        return json;
    }

    @Override
    public GJaxbQueryResponse query(GJaxbQuery parameters) throws FaultMessage {
        GJaxbQueryResponse res = new GJaxbQueryResponse();
        res.setResponse(answer(parameters, new ArrayList<GJaxbPictureInput>()).toString());
        return res;
    }

    @Override
    public GJaxbQueryOnPicturesResponse queryOnPictures(GJaxbQueryOnPictures parameters) throws FaultMessage {
        GJaxbQueryOnPicturesResponse res = new GJaxbQueryOnPicturesResponse();
        try {
            res.setResponse(answer(parameters, parameters.getPictureInput()).toString());
        } catch (IllegalArgumentException e) {
            throw fault(e);
        }
        return res;
    }

    @Override
    public GJaxbSimilarityLevelResponse similarityLevel(GJaxbSimilarityLevel parameters) throws FaultMessage {
        GJaxbSimilarityLevelResponse res = new GJaxbSimilarityLevelResponse();
        res.setLevel(similarity(parameters.getText1(), parameters.getText2()));
        return res;
    }

    // ---------- generated models ----------

    private static void prop(GJaxbNode node, String name, String value) {
        GenericModelHelper.findProperty(name, node.getProperty(), true).setValue(value);
    }

    private static String prop(GJaxbNode node, String name) {
        GJaxbProperty p = GenericModelHelper.findProperty(name, node.getProperty());
        return p == null ? null : p.getValue();
    }

    private static GJaxbNode node(String type, String name) {
        GJaxbNode node = new GJaxbNode();
        node.setId("node_" + UUID.randomUUID());
        node.setType(new QName(COLLAB, type));
        prop(node, "name", name);
        return node;
    }

    private static GJaxbNode node(GJaxbInventRequest req, String type, String name) {
        GJaxbNode node = node(type, name);
        if (!blank(req.getDescription())) {
            prop(node, "description", req.getDescription());
        }
        for (GJaxbProperty p : req.getProperty()) {
            prop(node, p.getName(), p.getValue());
        }
        return node;
    }

    private static GJaxbEdge edge(GJaxbNode source, GJaxbNode target, String type) {
        GJaxbEdge edge = new GJaxbEdge();
        edge.setId("edge_" + UUID.randomUUID());
        edge.setType(new QName(COLLAB, type));
        edge.setSource(source);
        edge.setTarget(target);
        return edge;
    }

    private static int count(GJaxbInventRequest req) {
        return req.getNumber() == null || req.getNumber() < 1 ? 1 : req.getNumber();
    }

    private static String name(String base, int i, int n) {
        return n > 1 ? base + " " + i : base;
    }

    private static String base(GJaxbInventRequest req, String type) {
        if (blank(req.getDescription())) {
            return type.replace('_', ' ');
        }
        String[] words = req.getDescription().trim().split("\\s+");
        return String.join(" ", Arrays.asList(words).subList(0, Math.min(6, words.length)));
    }

    private static List<GJaxbNode> inputNodes(GJaxbInventRequest req, String type) {
        List<GJaxbNode> res = new ArrayList<GJaxbNode>();
        if (req.getGenericModel() != null) {
            for (GJaxbNode n : req.getGenericModel().getNode()) {
                if (type == null || (n.getType() != null && type.equals(n.getType().getLocalPart()))) {
                    res.add(n);
                }
            }
        }
        return res;
    }

    private static <R extends GJaxbInventModelResponse> R invent(GJaxbInventRequest req, String type, R res) {
        return invent(req, type, type, res);
    }

    private static <R extends GJaxbInventModelResponse> R invent(GJaxbInventRequest req, String type, String label, R res) {
        res.setGenericModel(new GJaxbGenericModel());
        int n = count(req);
        for (int i = 1; i <= n; i++) {
            res.getGenericModel().getNode().add(node(req, type, name(base(req, label), i, n)));
        }
        return res;
    }

    // One new node per input node, linked to it; plain invention when the request has no input node.
    private static <R extends GJaxbInventModelResponse> R inventFor(GJaxbInventRequest req, List<GJaxbNode> inputs, String type, String suffix, String edgeType, R res) {
        if (inputs.isEmpty()) {
            return invent(req, type, res);
        }
        res.setGenericModel(new GJaxbGenericModel());
        int n = count(req);
        for (GJaxbNode input : inputs) {
            String inputName = prop(input, "name") == null ? input.getId() : prop(input, "name");
            for (int i = 1; i <= n; i++) {
                GJaxbNode created = node(req, type, name(inputName + " " + suffix, i, n));
                res.getGenericModel().getNode().add(created);
                res.getGenericModel().getEdge().add(edge(created, input, edgeType));
            }
        }
        return res;
    }

    @Override
    public GJaxbInventRolesResponse inventRoles(GJaxbInventRoles parameters) throws FaultMessage {
        return invent(parameters, "Role", new GJaxbInventRolesResponse());
    }

    @Override
    public GJaxbInventRolesFromObjectivesResponse inventRolesFromObjectives(GJaxbInventRolesFromObjectives parameters) throws FaultMessage {
        return inventFor(parameters, inputNodes(parameters, "Objective"), "Role", "role", "Treats", new GJaxbInventRolesFromObjectivesResponse());
    }

    @Override
    public GJaxbInventActualitiesResponse inventActualities(GJaxbInventActualities parameters) throws FaultMessage {
        return invent(parameters, "Actuality", new GJaxbInventActualitiesResponse());
    }

    @Override
    public GJaxbInventActualitiesFromPicturesResponse inventActualitiesFromPictures(GJaxbInventActualitiesFromPictures parameters) throws FaultMessage {
        GJaxbInventActualitiesFromPicturesResponse res = new GJaxbInventActualitiesFromPicturesResponse();
        if (parameters.getPictureInput().isEmpty()) {
            return invent(parameters, "Actuality", res);
        }
        res.setGenericModel(new GJaxbGenericModel());
        for (GJaxbPictureInput p : parameters.getPictureInput()) {
            GJaxbNode node = node(parameters, "Actuality", base(parameters, "Actuality") + " " + p.getPictureId());
            prop(node, "picture", p.getPictureId());
            if (p.getPictureMimeType() != null) {
                prop(node, "pictureMimeType", p.getPictureMimeType());
            }
            res.getGenericModel().getNode().add(node);
        }
        return res;
    }

    @Override
    public GJaxbInventPersonsResponse inventPersons(GJaxbInventPersons parameters) throws FaultMessage {
        GJaxbInventPersonsResponse res = new GJaxbInventPersonsResponse();
        if (parameters.getPersonInput().isEmpty()) {
            return invent(parameters, "Person", res);
        }
        res.setGenericModel(new GJaxbGenericModel());
        for (GJaxbPersonInput pi : parameters.getPersonInput()) {
            String group = blank(pi.getGroupId()) ? base(parameters, "Person") : pi.getGroupId();
            int n = Math.max(1, pi.getNumber());
            for (int i = 1; i <= n; i++) {
                GJaxbNode person = node(parameters, "Person", name(group, i, n));
                prop(person, "group", group);
                res.getGenericModel().getNode().add(person);
                if (pi.isAddPhone()) {
                    addCarriedSensor(res.getGenericModel(), person, "phone", "PHONE");
                }
                if (pi.isAddWatch()) {
                    addCarriedSensor(res.getGenericModel(), person, "watch", "WATCH");
                }
            }
        }
        return res;
    }

    private static void addCarriedSensor(GJaxbGenericModel model, GJaxbNode person, String label, String nature) {
        GJaxbNode sensor = node("Sensor", prop(person, "name") + " " + label);
        prop(sensor, "type", "SPATIAL");
        prop(sensor, "nature", nature);
        model.getNode().add(sensor);
        model.getEdge().add(edge(sensor, person, "Fixed_Onto"));
    }

    @Override
    public GJaxbInventTerritoriesResponse inventTerritories(GJaxbInventTerritories parameters) throws FaultMessage {
        return invent(parameters, "Territory", new GJaxbInventTerritoriesResponse());
    }

    @Override
    public GJaxbInventGroupsResponse inventGroups(GJaxbInventGroups parameters) throws FaultMessage {
        return invent(parameters, "Community", new GJaxbInventGroupsResponse());
    }

    @Override
    public GJaxbInventPotentialitiesResponse inventPotentialities(GJaxbInventPotentialities parameters) throws FaultMessage {
        return invent(parameters, "Potentiality", new GJaxbInventPotentialitiesResponse());
    }

    @Override
    public GJaxbInventPotentialResponse inventPotential(GJaxbInventPotential parameters) throws FaultMessage {
        return inventFor(parameters, inputNodes(parameters, null), "Potentiality", "potential", "Concerns", new GJaxbInventPotentialResponse());
    }

    @Override
    public GJaxbInventFunctionsResponse inventFunctions(GJaxbInventFunctions parameters) throws FaultMessage {
        return invent(parameters, "Function", new GJaxbInventFunctionsResponse());
    }

    @Override
    public GJaxbInventSensorsResponse inventSensors(GJaxbInventSensors parameters) throws FaultMessage {
        return invent(parameters, "Sensor", new GJaxbInventSensorsResponse());
    }

    @Override
    public GJaxbInventIotsResponse inventIots(GJaxbInventIots parameters) throws FaultMessage {
        GJaxbInventIotsResponse res = invent(parameters, "Sensor", "IoT", new GJaxbInventIotsResponse());
        for (GJaxbNode n : res.getGenericModel().getNode()) {
            if (prop(n, "type") == null) {
                prop(n, "type", "IOT");
            }
        }
        return res;
    }

    @Override
    public GJaxbInventGoodsResponse inventGoods(GJaxbInventGoods parameters) throws FaultMessage {
        return invent(parameters, "Good", new GJaxbInventGoodsResponse());
    }

    @Override
    public GJaxbInventBuildingsResponse inventBuildings(GJaxbInventBuildings parameters) throws FaultMessage {
        return invent(parameters, "Building", new GJaxbInventBuildingsResponse());
    }

    @Override
    public GJaxbInventRoadsResponse inventRoads(GJaxbInventRoads parameters) throws FaultMessage {
        return invent(parameters, "Road", new GJaxbInventRoadsResponse());
    }

    // ---------- positions, tweets, pictures, code ----------

    private static double number(String s, double otherwise) {
        try {
            return s == null ? otherwise : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    @Override
    public GJaxbInventPositionFromTerritoryResponse inventPositionFromTerritory(GJaxbInventPositionFromTerritory parameters) throws FaultMessage {
        GJaxbInventPositionFromTerritoryResponse res = new GJaxbInventPositionFromTerritoryResponse();
        List<GJaxbNode> territories = inputNodes(parameters, "Territory");
        if (territories.isEmpty()) {
            territories = inputNodes(parameters, null);
        }
        if (territories.isEmpty()) {
            GJaxbNode named = new GJaxbNode();
            prop(named, "name", parameters.getDescription() == null ? "" : parameters.getDescription());
            territories.add(named);
        }
        int n = count(parameters);
        for (GJaxbNode t : territories) {
            String key = prop(t, "name") == null ? String.valueOf(t.getId()) : prop(t, "name");
            // The territory's own latitude/longitude when it has them, else a place derived from its name.
            double lat = number(prop(t, "latitude"), Math.floorMod(key.hashCode(), 1200000) / 10000.0 - 60);
            double lon = number(prop(t, "longitude"), Math.floorMod(new StringBuilder(key).reverse().toString().hashCode(), 3600000) / 10000.0 - 180);
            for (int i = 0; i < n; i++) {
                GJaxbInventPositionFromTerritoryResponse.Position p = new GJaxbInventPositionFromTerritoryResponse.Position();
                p.setTerritoryId(t.getId());
                p.setLatitude(lat + 0.001 * Math.sqrt(i) * Math.cos(i * 2.39996));
                p.setLongitude(lon + 0.001 * Math.sqrt(i) * Math.sin(i * 2.39996));
                res.getPosition().add(p);
            }
        }
        return res;
    }

    private static GJaxbExternalResourceType resource(String id, String contentType, byte[] data) {
        GJaxbExternalResourceType r = new GJaxbExternalResourceType();
        r.setId(id);
        r.setContentType(contentType);
        r.setData(data);
        return r;
    }

    private static String dataUrl(byte[] png) {
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png);
    }

    @Override
    public GJaxbInventTweetsResponse inventTweets(GJaxbInventTweets parameters) throws FaultMessage {
        GJaxbInventTweetsResponse res = new GJaxbInventTweetsResponse();
        List<GJaxbNode> authors = inputNodes(parameters, "Person");
        int n = count(parameters);
        try {
            for (int i = 1; i <= n; i++) {
                GJaxbTweetObject tweet = new GJaxbTweetObject();
                tweet.setIdStr("tweet_" + UUID.randomUUID());
                tweet.setCreatedAt(Instant.now().toString());
                tweet.setText(name(blank(parameters.getDescription()) ? "tweet" : parameters.getDescription().trim(), i, n));
                if (!authors.isEmpty()) {
                    GJaxbNode author = authors.get((i - 1) % authors.size());
                    tweet.setUser(new GJaxbTweetObject.User());
                    tweet.getUser().setIdStr(author.getId());
                    tweet.getUser().setName(prop(author, "name"));
                    if (prop(author, "latitude") != null && prop(author, "longitude") != null) {
                        tweet.setCoordinates(new GJaxbTweetObject.Coordinates());
                        tweet.getCoordinates().getCoordinates().add(prop(author, "latitude"));
                        tweet.getCoordinates().getCoordinates().add(prop(author, "longitude"));
                    }
                }
                tweet.setExtendedEntities(new GJaxbTweetObject.ExtendedEntities());
                if (parameters.isAddPicture()) {
                    byte[] picture = PhotosHelper.drawPicture(tweet.getText());
                    GJaxbMediaObject media = new GJaxbMediaObject();
                    media.setIdStr("media_" + UUID.randomUUID());
                    media.setMediaUrl(dataUrl(picture));
                    tweet.getExtendedEntities().getMedia().add(media);
                    res.getExternalResource().add(resource(media.getIdStr(), "image/png", picture));
                }
                res.getTweet().add(tweet);
            }
        } catch (Exception e) {
            throw fault(e);
        }
        return res;
    }

    @Override
    public GJaxbInventPicturesResponse inventPictures(GJaxbInventPictures parameters) throws FaultMessage {
        GJaxbInventPicturesResponse res = new GJaxbInventPicturesResponse();
        try {
            for (GJaxbInventPictures.PictureInput in : parameters.getPictureInput()) {
                byte[] picture = PhotosHelper.drawPicture(in.getDescription());
                GJaxbInventPicturesResponse.PictureOutput out = new GJaxbInventPicturesResponse.PictureOutput();
                out.setPictureId(in.getPictureId());
                out.setPictureUrl(dataUrl(picture));
                res.getPictureOutput().add(out);
                res.getExternalResource().add(resource(in.getPictureId(), "image/png", picture));
            }
        } catch (Exception e) {
            throw fault(e);
        }
        return res;
    }

    @Override
    public GJaxbInventCodeExplanationResponse inventCodeExplanation(GJaxbInventCodeExplanation parameters) throws FaultMessage {
        String code = parameters.getCode() == null ? "" : parameters.getCode();
        String[] lines = code.split("\r?\n", -1);
        long notBlank = Arrays.stream(lines).filter(l -> !l.isBlank()).count();
        Set<String> declared = new LinkedHashSet<String>();
        Matcher m = DECLARATION.matcher(code);
        while (m.find()) {
            String name = m.group(1) != null ? m.group(1) : m.group(2);
            if (!NOT_DECLARATIONS.contains(name)) {
                declared.add(name);
            }
        }
        List<String> comments = new ArrayList<String>();
        boolean inBlock = false;
        for (String l : lines) {
            String t = l.trim();
            if (inBlock || t.startsWith("/*")) {
                inBlock = !t.contains("*/");
                t = t.replaceAll("^/\\*+|\\*+/$|^\\*+", "").trim();
            } else if (t.startsWith("//") || t.startsWith("#")) {
                t = t.replaceAll("^(//+|#+)", "").trim();
            } else {
                continue;
            }
            if (!t.isEmpty()) {
                comments.add(t);
            }
        }
        StringBuilder sb = new StringBuilder("The code has " + lines.length + " line(s), " + notBlank + " not blank.");
        if (!declared.isEmpty()) {
            sb.append(" It declares: ").append(String.join(", ", declared)).append('.');
        }
        if (!comments.isEmpty()) {
            sb.append(" Its comments say: ").append(String.join(" ", comments));
        }
        GJaxbInventCodeExplanationResponse res = new GJaxbInventCodeExplanationResponse();
        res.setExplanation(sb.toString());
        return res;
    }

    // ---------- RAG ----------

    @Override
    public GJaxbLoadDocumentsForRAGResponse loadDocumentsForRAG(GJaxbLoadDocumentsForRAG parameters) throws FaultMessage {
        GJaxbLoadDocumentsForRAGResponse res = new GJaxbLoadDocumentsForRAGResponse();
        Map<String, GJaxbExternalResourceType> docs = documents(parameters.getContext());
        File dir = getOrCreateRAGDirectory(parameters.getContext());
        try {
            for (GJaxbExternalResourceType d : parameters.getDocument()) {
                String name = new File(blank(d.getId()) ? "document_" + UUID.randomUUID() : d.getId()).getName();
                byte[] data = d.getData() == null ? new byte[0] : d.getData();
                Files.write(new File(dir, name).toPath(), data);
                docs.put(name, resource(name, d.getContentType(), data));
                res.getDocumentId().add(name);
            }
        } catch (Exception e) {
            throw fault(e);
        }
        return res;
    }

    @Override
    public GJaxbExportDocumentsFromRAGResponse exportDocumentsFromRAG(GJaxbExportDocumentsFromRAG parameters) throws FaultMessage {
        GJaxbExportDocumentsFromRAGResponse res = new GJaxbExportDocumentsFromRAGResponse();
        Map<String, GJaxbExternalResourceType> docs = documents(parameters.getContext());
        synchronized (docs) {
            res.getDocument().addAll(docs.values());
        }
        return res;
    }

    @Override
    public GJaxbRestoreRAGFromDirectoryResponse restoreRAGFromDirectory(GJaxbRestoreRAGFromDirectory parameters) throws FaultMessage {
        GJaxbRestoreRAGFromDirectoryResponse res = new GJaxbRestoreRAGFromDirectoryResponse();
        Map<String, GJaxbExternalResourceType> docs = documents(parameters.getContext());
        File[] files = getOrCreateRAGDirectory(parameters.getContext()).listFiles(File::isFile);
        Arrays.sort(files);
        try {
            synchronized (docs) {
                docs.clear();
                for (File f : files) {
                    String type = Files.probeContentType(f.toPath());
                    docs.put(f.getName(), resource(f.getName(), type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath())));
                    res.getDocumentId().add(f.getName());
                }
            }
        } catch (Exception e) {
            throw fault(e);
        }
        return res;
    }
}
