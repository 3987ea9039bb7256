/* Stand-in for the platform's generic-model helper: property, node and edge lookups, copies and creation from a meta-model. */
package fr.belmerix.gind.models.generic.modeler.generic_model;

import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaModelPropertyType;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;

public class GenericModelHelper {

    private static final String COLLABORATIVE_NAMESPACE = "http://fr.belmerix.gind/collaborative-model";

    private static final String SYSTEM_NAMESPACE = "http://fr.belmerix.gind/system";

    /** The first property of this name, or null. */
    public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties) {
        return findProperty(name, properties, false);
    }

    /** The first property of this name; when absent and create is true, a new one (null value) is added and returned. */
    public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties, boolean create) {
        for (GJaxbProperty p : properties) {
            if (Objects.equals(name, p.getName())) {
                return p;
            }
        }
        if (!create) {
            return null;
        }
        GJaxbProperty p = createProperty(name, null);
        properties.add(p);
        return p;
    }

    public static GJaxbProperty createProperty(String name, String value) {
        GJaxbProperty p = new GJaxbProperty();
        p.setName(name);
        p.setValue(value);
        return p;
    }

    /** The value of the node's `name` property, or null. */
    public static String getName(GJaxbNode node) {
        GJaxbProperty p = findProperty("name", node.getProperty());
        return p == null ? null : p.getValue();
    }

    public static QName collab(String localName) {
        return new QName(COLLABORATIVE_NAMESPACE, localName);
    }

    public static QName system(String localName) {
        return new QName(SYSTEM_NAMESPACE, localName);
    }

    public static GJaxbNode findNodeById(String id, List<GJaxbNode> nodes) {
        return nodes.stream().filter(n -> Objects.equals(id, n.getId())).findFirst().orElse(null);
    }

    public static List<GJaxbNode> findNodesByType(QName type, List<GJaxbNode> nodes) {
        return nodes.stream().filter(n -> Objects.equals(type, n.getType())).collect(Collectors.toList());
    }

    public static boolean contains(GJaxbNode node, List<GJaxbNode> nodes) {
        return nodes.stream().anyMatch(n -> Objects.equals(n.getId(), node.getId()));
    }

    public static boolean contains(GJaxbEdge edge, List<GJaxbEdge> edges) {
        return edges.stream().anyMatch(e -> Objects.equals(e.getId(), edge.getId()));
    }

    /** Keeps the first node of each id. */
    public static void deleteDuplicateNodes(List<GJaxbNode> nodes) {
        Set<String> seen = new HashSet<String>();
        nodes.removeIf(n -> !seen.add(n.getId()));
    }

    /** Keeps the first edge of each id. */
    public static void deleteDuplicateEdges(List<GJaxbEdge> edges) {
        Set<String> seen = new HashSet<String>();
        edges.removeIf(e -> !seen.add(e.getId()));
    }

    /** A deep copy of the node (its edges' ends included). */
    public static GJaxbNode cloneNode(GJaxbNode node) {
        try {
            return node == null ? null : clone(node, GJaxbNode.class);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot copy node " + node.getId(), e);
        }
    }

    /** A deep copy of the edge, with copies of its source and target. */
    public static GJaxbEdge cloneEdge(GJaxbEdge edge) {
        try {
            return edge == null ? null : clone(edge, GJaxbEdge.class);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot copy edge " + edge.getId(), e);
        }
    }

    /** The first broken edge whose edge has this type, or null. */
    public static GJaxbNode.BrokenEdges.BrokenEdge findFirstBrokenEdgeOfType(QName type, List<GJaxbNode.BrokenEdges.BrokenEdge> brokenEdges) {
        return brokenEdges == null ? null
                : brokenEdges.stream().filter(b -> b.getEdge() != null && Objects.equals(type, b.getEdge().getType())).findFirst().orElse(null);
    }

    /** A deep copy (through the JSON form). */
    public static <T> T clone(Object o, Class<T> clazz) throws Exception {
        return JSONJAXBContext.getInstance().unmarshall(JSONJAXBContext.getInstance().marshallAnyElement(o), clazz);
    }

    public static GJaxbEdge createEdgeBetweenNodes(GJaxbNode source, GJaxbNode target, QName type, GJaxbRelationModeType mode) {
        GJaxbEdge e = new GJaxbEdge();
        e.setId("edge_" + UUID.randomUUID());
        e.setType(type);
        e.setSource(source);
        e.setTarget(target);
        e.setMode(mode);
        return e;
    }

    /** Properties from a JSON array of {"name": …, "value": …} objects (other objects give one property per key). */
    public static List<GJaxbProperty> convertJSONArrayToPropertyList(JSONArray array) {
        List<GJaxbProperty> props = new java.util.ArrayList<GJaxbProperty>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            if (o.has("name")) {
                props.add(createProperty(o.getString("name"), o.has("value") && !o.isNull("value") ? String.valueOf(o.get("value")) : null));
            } else {
                o.keySet().forEach(k -> props.add(createProperty(k, o.isNull(k) ? null : String.valueOf(o.get(k)))));
            }
        }
        return props;
    }

    /** A new ACTIVE node of the concept's type with a generated id and one property per meta-property (its default value when asked). */
    public static GJaxbNode createNodeFromMetaModel(GJaxbEffectiveConceptType concept, boolean withDefaultValues) {
        GJaxbNode n = new GJaxbNode();
        n.setId(concept.getType().getLocalPart().toLowerCase() + "_" + UUID.randomUUID());
        n.setType(concept.getType());
        n.getStatus().add(GJaxbStatusType.ACTIVE);
        for (GJaxbMetaModelPropertyType mp : concept.getMetaProperty()) {
            n.getProperty().add(createProperty(mp.getName(), withDefaultValues ? mp.getDefaultValue() : null));
        }
        return n;
    }
}
