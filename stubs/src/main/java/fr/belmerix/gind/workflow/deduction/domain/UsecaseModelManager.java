/* Stand-in for the platform's use case model manager: the domain objects (actors, functions, objectives, tasks) of the nodes of one
   collaboration and knowledge space, read on demand from the core governance graph. */
package fr.belmerix.gind.workflow.deduction.domain;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.humantask.Humantask;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Actor;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UsecaseModelManager {

    /** The node types whose instances are actors. */
    public static final Set<String> ACTOR_TYPES = Set.of("Person", "Community", "Good");

    private final CoreGov core;

    private final String collaborationName;

    private final String knowledgeSpaceName;

    private final GJaxbNode project;

    private final Map<String, AbstractNodeModel<?>> instances = new ConcurrentHashMap<String, AbstractNodeModel<?>>();

    public UsecaseModelManager(CoreGov core, ModelsGov models, Humantask humanTask, String collaborationName, String knowledgeSpaceName, GJaxbNode project) {
        this.core = core;
        this.collaborationName = collaborationName;
        this.knowledgeSpaceName = knowledgeSpaceName;
        this.project = project;
    }

    public String getCollaborationName() {
        return collaborationName;
    }

    public String getKnowledgeSpaceName() {
        return knowledgeSpaceName;
    }

    public GJaxbNode getProject() {
        return project;
    }

    /** The domain object of the node of this id (clean or suffixed), or null when the space has no such node. */
    public AbstractNodeModel<?> findNodeInstanceById(String id) throws Exception {
        if (id == null) {
            return null;
        }
        AbstractNodeModel<?> known = instances.get(Neo4JId.cleanId(id));
        if (known != null) {
            return known;
        }
        GJaxbGetNode get = new GJaxbGetNode();
        get.setId(id);
        get.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
        get.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
        get.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
        GJaxbNode node = core.getNode(get).getNode();
        return node == null ? null : wrap(node);
    }

    /** The domain object of the node of this id when it is of the given class, else null. */
    public Object findInstanceByIdAndType(String id, Class<?> type) throws Exception {
        AbstractNodeModel<?> found = findNodeInstanceById(id);
        return type.isInstance(found) ? found : null;
    }

    /** The domain object of a node of this space, built once per node. */
    public AbstractNodeModel<?> wrap(GJaxbNode node) {
        return instances.computeIfAbsent(Neo4JId.cleanId(node.getId()), k -> {
            String type = node.getType() == null ? "" : node.getType().getLocalPart();
            if (ACTOR_TYPES.contains(type)) {
                return new Actor<>(node, this);
            }
            return switch (type) {
            case "Function" -> new Function(node, this);
            case "Objective" -> new Objective(node, this);
            case "Task" -> new Task(node, null, this);
            default -> new AbstractNodeModel.Other(node, this);
            };
        });
    }

    /** The nodes linked to the node (either way), with the edges that link them. */
    public List<Object[]> neighbours(AbstractNodeModel<?> of) throws Exception {
        String id = Neo4JId.cleanId(of.getId());
        List<Object[]> res = new ArrayList<Object[]>();
        // the edges of the space (its names made label-safe), kept when one of their ends is the node
        String space = "`" + RegExpHelper.toRegexFriendlyName(collaborationName) + "`:`" + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName) + "`";
        for (GJaxbGenericModel m : CoreGovClient.multipleQuery(core, "match (n:" + space + ")-[r]->(o:" + space + ") return n, r, o", collaborationName, knowledgeSpaceName)) {
            for (GJaxbEdge e : m.getEdge()) {
                boolean fromNode = e.getSource() != null && Neo4JId.cleanId(e.getSource().getId()).equals(id);
                GJaxbNode other = fromNode ? e.getTarget() : e.getSource();
                if (other != null && (fromNode || e.getTarget() != null && Neo4JId.cleanId(e.getTarget().getId()).equals(id))) {
                    res.add(new Object[] { e, wrap(other) });
                }
            }
        }
        return res;
    }
}
