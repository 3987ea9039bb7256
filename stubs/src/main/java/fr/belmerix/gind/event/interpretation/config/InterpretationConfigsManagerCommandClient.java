/* Stand-in for the interpretation rules client: one in-memory rule store per address, keeping each space's rules by id as XML. */
package fr.belmerix.gind.event.interpretation.config;

import fr.belmerix.gind.interpretationconfigs.InterpretationCommand;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.model.interpretation.config.GJaxbContext;
import fr.belmerix.gind.model.interpretation.config.GJaxbDeploy;
import fr.belmerix.gind.model.interpretation.config.GJaxbDeployResult;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfig;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigs;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigsResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfig;
import fr.belmerix.gind.model.interpretation.config.GJaxbUndeploy;
import fr.belmerix.gind.model.interpretation.config.GJaxbUndeployResponse;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;

public class InterpretationConfigsManagerCommandClient implements InterpretationCommand {

    private static final Map<String, InterpretationConfigsManagerCommandClient> ENGINES = new ConcurrentHashMap<String, InterpretationConfigsManagerCommandClient>();

    /** "collaboration/knowledge space" -> rule id -> rule */
    private final Map<String, Map<String, Document>> rules = new HashMap<String, Map<String, Document>>();

    public static InterpretationCommand createClient(String address) {
        return ENGINES.computeIfAbsent(String.valueOf(address), a -> new InterpretationConfigsManagerCommandClient());
    }

    /** The engines created in this JVM, one per address (the in-JVM CEP reads their rules). */
    public static java.util.Collection<InterpretationConfigsManagerCommandClient> engines() {
        return java.util.List.copyOf(ENGINES.values());
    }

    private Map<String, Document> rulesOf(String c, String k) {
        return rules.computeIfAbsent(c + "/" + k, s -> new LinkedHashMap<String, Document>());
    }

    private static GJaxbInterpretationConfig read(Document doc) throws Exception {
        return XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbInterpretationConfig.class);
    }

    /** Keeps a copy of each rule under its id (given one when it has none), in the space of the request; a rule with the same id is replaced. */
    @Override
    public synchronized GJaxbDeployResult deploy(GJaxbDeploy req) throws Exception {
        GJaxbDeployResult res = new GJaxbDeployResult();
        if (req.getInterpretationConfigs() == null) {
            return res;
        }
        for (GJaxbInterpretationConfig rule : req.getInterpretationConfigs().getInterpretationConfig()) {
            if (rule.getId() == null) {
                rule.setId("rule_" + UUID.randomUUID());
            }
            if (rule.getContext() == null) {
                rule.setContext(new GJaxbContext());
            }
            rule.getContext().setCollaborationName(req.getCollaborationName());
            rule.getContext().setKnowledgeSpaceName(req.getKnowledgeSpaceName());
            rulesOf(req.getCollaborationName(), req.getKnowledgeSpaceName()).put(rule.getId(), XMLJAXBContext.getInstance().marshallAnyElement(rule));
            res.getRuleId().add(rule.getId());
        }
        return res;
    }

    @Override
    public synchronized GJaxbGetInterpretationConfigsResponse getInterpretationConfigs(GJaxbGetInterpretationConfigs req) throws Exception {
        GJaxbGetInterpretationConfigsResponse resp = new GJaxbGetInterpretationConfigsResponse();
        for (Document doc : rulesOf(req.getCollaborationName(), req.getKnowledgeSpaceName()).values()) {
            resp.getInterpretationConfig().add(read(doc));
        }
        return resp;
    }

    @Override
    public synchronized GJaxbGetInterpretationConfigResponse getInterpretationConfig(GJaxbGetInterpretationConfig req) throws Exception {
        GJaxbGetInterpretationConfigResponse resp = new GJaxbGetInterpretationConfigResponse();
        Document doc = rulesOf(req.getCollaborationName(), req.getKnowledgeSpaceName()).get(req.getRuleId());
        resp.setInterpretationConfig(doc == null ? null : read(doc));
        return resp;
    }

    @Override
    public synchronized GJaxbUndeployResponse undeploy(GJaxbUndeploy req) {
        GJaxbUndeployResponse resp = new GJaxbUndeployResponse();
        if (req.getRequest() != null) {
            for (String id : req.getRequest().getRuleId()) {
                if (rulesOf(req.getCollaborationName(), req.getKnowledgeSpaceName()).remove(id) != null) {
                    resp.getRuleId().add(id);
                }
            }
        }
        return resp;
    }
}
