/* Stand-in for the platform's process deduction helper: finds a space's project and extracts one process from the space's models. */
package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractSyncModel;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class ProcessDeductionHelper {

    private static final ProcessDeductionHelper INSTANCE = new ProcessDeductionHelper();

    public static ProcessDeductionHelper getInstance() {
        return INSTANCE;
    }

    private static GJaxbSelectedKnowledgeSpace space(String collaborationName, String knowledgeSpaceName) {
        GJaxbSelectedKnowledgeSpace sks = new GJaxbSelectedKnowledgeSpace();
        sks.setCollaborationName(collaborationName);
        sks.setKnowledgeName(knowledgeSpaceName);
        return sks;
    }

    private static String cleanId(String id) {
        return id == null || !id.contains("_c__") ? id : id.substring(0, id.indexOf("_c__"));
    }

    /** The Project node of the space (null when there is none). */
    public GJaxbNode findProject(String collaborationName, String knowledgeSpaceName, CoreGov core) throws Exception {
        GJaxbQuery q = new GJaxbQuery();
        q.setSelectedKnowledgeSpace(space(collaborationName, knowledgeSpaceName));
        // the space names are made label-safe (letters, digits and '_' only)
        q.setQuery("match (n:`" + RegExpHelper.toRegexFriendlyName(collaborationName) + "`:`" + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName)
                + "`) where n.type ends with '}Project' return n");
        GJaxbQueryResponse res = core.query(q);
        if (res == null || res.getSingle() == null || res.getSingle().getGenericModel() == null || res.getSingle().getGenericModel().getNode().isEmpty()) {
            return null;
        }
        return res.getSingle().getGenericModel().getNode().get(0);
    }

    /**
     * The process of this id among the active models of the space: the process node, the elements it composes (recursively) and the
     * elements its flows reach, the edges between them, and the Plans edges that point at them with their sources.
     */
    public GJaxbGenericModel extractProcess(ModelsGov models, String processId, QName processPackage, String collaborationName, String knowledgeSpaceName)
            throws Exception {
        GJaxbExtractSyncModel req = new GJaxbExtractSyncModel();
        req.setSelectedKnowledgeSpace(space(collaborationName, knowledgeSpaceName));
        req.getStatus().add(GJaxbStatusType.ACTIVE);
        GJaxbGenericModel space = models.extractSyncModel(req).getGenericModel();
        Map<String, GJaxbNode> inProcess = new LinkedHashMap<String, GJaxbNode>();
        Deque<GJaxbNode> todo = new ArrayDeque<GJaxbNode>();
        for (GJaxbNode n : space == null ? List.<GJaxbNode>of() : space.getNode()) {
            if (n.getId() != null && (n.getId().equals(processId) || cleanId(n.getId()).equals(cleanId(processId)))) {
                todo.add(n);
                break;
            }
        }
        if (todo.isEmpty()) {
            throw new Exception("No process " + processId + " in " + collaborationName + "/" + knowledgeSpaceName);
        }
        while (!todo.isEmpty()) {
            GJaxbNode n = todo.poll();
            if (inProcess.putIfAbsent(n.getId(), n) != null) {
                continue;
            }
            for (GJaxbEdge e : space.getEdge()) {
                String type = e.getType() == null ? "" : e.getType().getLocalPart();
                if (e.getSource() != null && e.getTarget() != null && (type.equals("Compose") || type.endsWith("_Flow"))) {
                    if (n.getId().equals(e.getSource().getId())) {
                        todo.add(e.getTarget());
                    } else if (type.endsWith("_Flow") && n.getId().equals(e.getTarget().getId())) {
                        todo.add(e.getSource());
                    }
                }
            }
        }
        GJaxbGenericModel process = new GJaxbGenericModel();
        Map<String, GJaxbNode> actors = new LinkedHashMap<String, GJaxbNode>();
        for (GJaxbEdge e : space.getEdge()) {
            if (e.getSource() != null && e.getTarget() != null && inProcess.containsKey(e.getTarget().getId())) {
                if (inProcess.containsKey(e.getSource().getId())) {
                    process.getEdge().add(e);
                } else if (e.getType() != null && e.getType().getLocalPart().equals("Plans")) {
                    process.getEdge().add(e);
                    actors.putIfAbsent(e.getSource().getId(), e.getSource());
                }
            }
        }
        process.getNode().addAll(inProcess.values());
        process.getNode().addAll(actors.values());
        return process;
    }
}
