/* Stand-in for the system governance service: users, collaborations and knowledge spaces on the shared graph. */
package fr.belmerix.gind.gov.core.service;

import fr.belmerix.gind.generic.application.utils.GindCrypto;
import fr.belmerix.gind.gov.system_gov.GJaxbAddCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbAddCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbAddKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbAddKnowledgeSpaceResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbAddUser;
import fr.belmerix.gind.gov.system_gov.GJaxbAttachKnowledgeSpaceToCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbConnectUserToCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbConnectUserToCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbExportCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbExportCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbFindCollaborationsByName;
import fr.belmerix.gind.gov.system_gov.GJaxbFindCollaborationsByNameResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbFindCollaborationsOfUser;
import fr.belmerix.gind.gov.system_gov.GJaxbFindCollaborationsOfUserResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbFindKnowledgeSpacesByUserAndCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbFindKnowledgeSpacesByUserAndCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbFindUserByEmail;
import fr.belmerix.gind.gov.system_gov.GJaxbFindUserByEmailResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbFindUserByLoginAndPassword;
import fr.belmerix.gind.gov.system_gov.GJaxbFindUserByLoginAndPasswordResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbGetAdministrators;
import fr.belmerix.gind.gov.system_gov.GJaxbGetAdministratorsResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbGetAllCollaborations;
import fr.belmerix.gind.gov.system_gov.GJaxbGetAllCollaborationsResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbGetAllUsers;
import fr.belmerix.gind.gov.system_gov.GJaxbGetAllUsersResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbGetCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbGetCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpaceByNameInCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpaceByNameInCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpaceResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpacesInCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpacesInCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbGetUser;
import fr.belmerix.gind.gov.system_gov.GJaxbGetUserResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbGetUsersInCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbGetUsersInCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbRemoveCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbRemoveCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbRemoveKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbRemoveUser;
import fr.belmerix.gind.gov.system_gov.GJaxbRemoveUserResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbUpdateKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbUpdateUser;
import fr.belmerix.gind.gov.system_gov.GJaxbUpdateUserResponse;
import fr.belmerix.gind.gov.system_gov.SystemGov;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.namespace.QName;

import org.json.JSONObject;
import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Transaction;

public class SystemGovImpl implements SystemGov {

    private static final String SYSTEM = "http://fr.belmerix.gind/system";

    // the relation types and role labels that the project's Cypher matches on
    static final String CONNECTED_TO = "{" + SYSTEM + "}ConnectedTo";

    static final String HAS = "{" + SYSTEM + "}Has";

    private static final String USER = "user";

    private static final String COLLABORATION = "collaboration";

    private static final String KNOWLEDGE_SPACE = "knowledge_space";

    private static final String USERS = "MATCH (n) WHERE (n:user OR n:`{" + SYSTEM + "}User`) ";

    private static final String COLLABORATIONS = "MATCH (n) WHERE (n:collaboration OR n:`{" + SYSTEM + "}Collaboration`) ";

    private static final SystemGovImpl INSTANCE = new SystemGovImpl();

    public static SystemGovImpl getInstance() {
        return INSTANCE;
    }

    private static List<GJaxbNode> nodes(String cypher, Object... params) {
        return Graph.tx(tx -> {
            List<GJaxbNode> nodes = new ArrayList<GJaxbNode>();
            for (Node n : Graph.<Node>column(tx, cypher, params)) {
                nodes.add(Graph.toNode(n));
            }
            return nodes;
        });
    }

    private static GJaxbNode first(List<GJaxbNode> nodes) {
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    private static GJaxbNode byId(String id) {
        return first(nodes("MATCH (n {modelNodeId: $id}) RETURN n", "id", id));
    }

    private static String removeById(String id) {
        return Graph.tx(tx -> remove(Graph.find(tx, id)));
    }

    private static boolean encrypted(String value) {
        try {
            return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8).startsWith("gind_crypto_");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // stores a node with its role label: globally (users, collaborations) or in its space (knowledge spaces)
    private static String put(GJaxbNode node, String role, String type, String c, String k, boolean create) {
        if (node.getId() == null || node.getId().isBlank()) {
            node.setId(Graph.newId(role + "_"));
        }
        if (node.getType() == null && type != null) {
            node.setType(new QName(SYSTEM, type));
        }
        if (!node.getRole().contains(role)) {
            node.getRole().add(role);
        }
        for (GJaxbProperty p : node.getProperty()) {
            if (("password".equals(p.getName()) || "re-password".equals(p.getName())) && p.getValue() != null && !encrypted(p.getValue())) {
                p.setValue(GindCrypto.encrypt(p.getValue()));
            }
        }
        return Graph.tx(tx -> {
            Node n = Graph.resolve(tx, node.getId(), c, k);
            if (n == null && !create) {
                throw new IllegalArgumentException("No " + role + " '" + node.getId() + "'");
            }
            String id = n != null ? (String) n.getProperty(Graph.NODE_ID) : Graph.fullId(node.getId(), c, k);
            Graph.writeNode(tx, node, id, n, c, k, List.of()).addLabel(Label.label(role));
            return id;
        });
    }

    private static String remove(Node n) {
        if (n == null) {
            return null;
        }
        String id = (String) n.getProperty(Graph.NODE_ID, null);
        n.getRelationships().forEach(Relationship::delete);
        n.delete();
        return id;
    }

    private static String link(String fromId, String toId, String type, String c, String k) {
        return Graph.tx(tx -> {
            Node from = CoreGovImpl.end(tx, fromId, null, null);
            Node to = CoreGovImpl.end(tx, toId, c, k);
            for (Relationship r : from.getRelationships(Direction.OUTGOING, RelationshipType.withName(type))) {
                if (r.getEndNode().equals(to)) {
                    return (String) r.getProperty(Graph.EDGE_ID, null);
                }
            }
            String id = Graph.newId("edge_");
            from.createRelationshipTo(to, RelationshipType.withName(type)).setProperty(Graph.EDGE_ID, id);
            return id;
        });
    }

    private static Node space(Transaction tx, String id, String c, String k) {
        Node n = Graph.resolve(tx, id, c, k);
        // a clean id is looked for in the given collaboration only, in any of its spaces
        if (n == null && id != null && !id.contains("_c__") && c != null) {
            String prefix = id + "_c__" + Graph.friendly(c) + "_k__";
            List<Node> found = Graph.column(tx, "MATCH (n) WHERE n.modelNodeId STARTS WITH $prefix RETURN n LIMIT 1", "prefix", prefix);
            n = found.isEmpty() ? null : found.get(0);
        }
        return n;
    }

    @Override
    public void addUser(GJaxbAddUser parameters) {
        put(parameters.getNode(), USER, "User", null, null, true);
    }

    @Override
    public GJaxbUpdateUserResponse updateUser(GJaxbUpdateUser parameters) {
        GJaxbUpdateUserResponse response = new GJaxbUpdateUserResponse();
        response.setId(put(parameters.getNode(), USER, "User", null, null, parameters.isCreateIfNotExist()));
        return response;
    }

    @Override
    public GJaxbRemoveUserResponse removeUser(GJaxbRemoveUser parameters) {
        GJaxbRemoveUserResponse response = new GJaxbRemoveUserResponse();
        response.setId(removeById(parameters.getId()));
        return response;
    }

    @Override
    public GJaxbGetUserResponse getUser(GJaxbGetUser parameters) {
        GJaxbGetUserResponse response = new GJaxbGetUserResponse();
        response.setNode(byId(parameters.getId()));
        return response;
    }

    @Override
    public GJaxbGetAllUsersResponse getAllUsers(GJaxbGetAllUsers parameters) {
        GJaxbGetAllUsersResponse response = new GJaxbGetAllUsersResponse();
        response.getNode().addAll(nodes(USERS + "RETURN n"));
        return response;
    }

    @Override
    public GJaxbGetAdministratorsResponse getAdministrators(GJaxbGetAdministrators parameters) {
        GJaxbGetAdministratorsResponse response = new GJaxbGetAdministratorsResponse();
        for (GJaxbNode user : nodes(USERS + "RETURN n")) {
            try {
                JSONObject admin = new JSONObject(GenericModelHelper.findProperty("roles", user.getProperty()).getValue()).optJSONObject("admin");
                if (admin != null && admin.optBoolean("checked")) {
                    response.getNode().add(user);
                }
            } catch (RuntimeException e) {
                // no readable roles: not an administrator
            }
        }
        return response;
    }

    @Override
    public GJaxbFindUserByEmailResponse findUserByEmail(GJaxbFindUserByEmail parameters) {
        GJaxbFindUserByEmailResponse response = new GJaxbFindUserByEmailResponse();
        response.setNode(first(nodes(USERS + "AND n.property_email = $email RETURN n", "email", parameters.getEmail())));
        return response;
    }

    @Override
    public GJaxbFindUserByLoginAndPasswordResponse findUserByLoginAndPassword(GJaxbFindUserByLoginAndPassword parameters) {
        GJaxbFindUserByLoginAndPasswordResponse response = new GJaxbFindUserByLoginAndPasswordResponse();
        if (parameters.getLogin() != null && parameters.getPassword() != null) {
            response.setNode(first(nodes(USERS + "AND n.property_login = $login AND n.property_password = $password RETURN n",
                    "login", parameters.getLogin(), "password", GindCrypto.encrypt(parameters.getPassword()))));
        }
        return response;
    }

    @Override
    public GJaxbAddCollaborationResponse addCollaboration(GJaxbAddCollaboration parameters) {
        GJaxbAddCollaborationResponse response = new GJaxbAddCollaborationResponse();
        response.setId(put(parameters.getNode(), COLLABORATION, "Collaboration", null, null, true));
        return response;
    }

    @Override
    public GJaxbRemoveCollaborationResponse removeCollaboration(GJaxbRemoveCollaboration parameters) {
        GJaxbRemoveCollaborationResponse response = new GJaxbRemoveCollaborationResponse();
        response.setId(removeById(parameters.getId()));
        return response;
    }

    @Override
    public GJaxbGetCollaborationResponse getCollaboration(GJaxbGetCollaboration parameters) {
        GJaxbGetCollaborationResponse response = new GJaxbGetCollaborationResponse();
        response.setNode(byId(parameters.getId()));
        return response;
    }

    @Override
    public GJaxbGetAllCollaborationsResponse getAllCollaborations(GJaxbGetAllCollaborations parameters) {
        GJaxbGetAllCollaborationsResponse response = new GJaxbGetAllCollaborationsResponse();
        response.getNode().addAll(nodes(COLLABORATIONS + "RETURN n"));
        return response;
    }

    @Override
    public GJaxbFindCollaborationsByNameResponse findCollaborationsByName(GJaxbFindCollaborationsByName parameters) {
        GJaxbFindCollaborationsByNameResponse response = new GJaxbFindCollaborationsByNameResponse();
        response.getNode().addAll(nodes(COLLABORATIONS + "AND n.property_name = $name RETURN n", "name", parameters.getName()));
        return response;
    }

    @Override
    public GJaxbFindCollaborationsOfUserResponse findCollaborationsOfUser(GJaxbFindCollaborationsOfUser parameters) {
        GJaxbFindCollaborationsOfUserResponse response = new GJaxbFindCollaborationsOfUserResponse();
        response.getNode().addAll(nodes("MATCH (u {modelNodeId: $id})-[r]->(n) WHERE type(r) = $type RETURN DISTINCT n",
                "id", parameters.getUserId(), "type", CONNECTED_TO));
        return response;
    }

    @Override
    public GJaxbConnectUserToCollaborationResponse connectUserToCollaboration(GJaxbConnectUserToCollaboration parameters) {
        GJaxbConnectUserToCollaborationResponse response = new GJaxbConnectUserToCollaborationResponse();
        response.setId(link(parameters.getUserId(), parameters.getCollaborationId(), CONNECTED_TO, null, null));
        return response;
    }

    @Override
    public GJaxbExportCollaborationResponse exportCollaboration(GJaxbExportCollaboration parameters) {
        GJaxbExportCollaborationResponse response = new GJaxbExportCollaborationResponse();
        response.setGenericModel(Graph.tx(tx -> {
            Node c = CoreGovImpl.end(tx, parameters.getCollaborationId(), null, null);
            List<GJaxbGenericModel> parts = new ArrayList<GJaxbGenericModel>();
            GJaxbGenericModel model = new GJaxbGenericModel();
            model.getNode().add(Graph.toNode(c));
            parts.add(model);
            for (Relationship r : c.getRelationships(RelationshipType.withName(CONNECTED_TO), RelationshipType.withName(HAS))) {
                GJaxbGenericModel part = new GJaxbGenericModel();
                part.getNode().add(Graph.toNode(r.getOtherNode(c)));
                part.getEdge().add(Graph.toEdge(r));
                parts.add(part);
            }
            return Graph.merge(parts);
        }));
        return response;
    }

    @Override
    public GJaxbGetUsersInCollaborationResponse getUsersInCollaboration(GJaxbGetUsersInCollaboration parameters) {
        GJaxbGetUsersInCollaborationResponse response = new GJaxbGetUsersInCollaborationResponse();
        response.getNode().addAll(nodes("MATCH (n)-[r]->(c {modelNodeId: $id}) WHERE type(r) = $type RETURN DISTINCT n",
                "id", parameters.getCollaborationId(), "type", CONNECTED_TO));
        return response;
    }

    @Override
    public GJaxbAddKnowledgeSpaceResponse addKnowledgeSpace(GJaxbAddKnowledgeSpace parameters) {
        GJaxbAddKnowledgeSpaceResponse response = new GJaxbAddKnowledgeSpaceResponse();
        response.setId(put(parameters.getNode(), KNOWLEDGE_SPACE, "Knowledge_Space", CoreGovImpl.c(parameters), CoreGovImpl.k(parameters), true));
        return response;
    }

    @Override
    public void attachKnowledgeSpaceToCollaboration(GJaxbAttachKnowledgeSpaceToCollaboration parameters) {
        String spaceId = Graph.tx(tx -> {
            Node n = space(tx, parameters.getKnowledgeSpaceId(), CoreGovImpl.c(parameters), CoreGovImpl.k(parameters));
            if (n == null) {
                return parameters.getKnowledgeSpaceId();
            }
            n.addLabel(Label.label(KNOWLEDGE_SPACE));
            return (String) n.getProperty(Graph.NODE_ID);
        });
        link(parameters.getCollaborationId(), spaceId, HAS, null, null);
    }

    @Override
    public GJaxbGetKnowledgeSpaceResponse getKnowledgeSpace(GJaxbGetKnowledgeSpace parameters) {
        GJaxbGetKnowledgeSpaceResponse response = new GJaxbGetKnowledgeSpaceResponse();
        response.setNode(Graph.tx(tx -> {
            Node n = space(tx, parameters.getId(), CoreGovImpl.c(parameters), CoreGovImpl.k(parameters));
            return n == null ? null : Graph.toNode(n);
        }));
        return response;
    }

    @Override
    public GJaxbGetKnowledgeSpaceByNameInCollaborationResponse getKnowledgeSpaceByNameInCollaboration(GJaxbGetKnowledgeSpaceByNameInCollaboration parameters) {
        GJaxbGetKnowledgeSpaceByNameInCollaborationResponse response = new GJaxbGetKnowledgeSpaceByNameInCollaborationResponse();
        response.setNode(first(nodes("MATCH (n:knowledge_space) WHERE $c IN labels(n) AND (n.property_name = $name OR $k IN labels(n)) RETURN n",
                "c", Graph.friendly(parameters.getCollaborationName()), "name", parameters.getKnowledgeSpaceName(), "k", Graph.friendly(parameters.getKnowledgeSpaceName()))));
        return response;
    }

    @Override
    public GJaxbGetKnowledgeSpacesInCollaborationResponse getKnowledgeSpacesInCollaboration(GJaxbGetKnowledgeSpacesInCollaboration parameters) {
        GJaxbGetKnowledgeSpacesInCollaborationResponse response = new GJaxbGetKnowledgeSpacesInCollaborationResponse();
        response.getNode().addAll(nodes("MATCH (c {modelNodeId: $id})-[r]->(n) WHERE type(r) = $type RETURN DISTINCT n",
                "id", parameters.getCollaborationId(), "type", HAS));
        return response;
    }

    @Override
    public GJaxbFindKnowledgeSpacesByUserAndCollaborationResponse findKnowledgeSpacesByUserAndCollaboration(GJaxbFindKnowledgeSpacesByUserAndCollaboration parameters) {
        GJaxbFindKnowledgeSpacesByUserAndCollaborationResponse response = new GJaxbFindKnowledgeSpacesByUserAndCollaborationResponse();
        response.getNode().addAll(nodes("MATCH (u {modelNodeId: $id})-[r]->(c)-[h]->(n) WHERE type(r) = $connected AND type(h) = $has"
                + " AND ($name IS NULL OR c.property_name = $name) RETURN DISTINCT n",
                "id", parameters.getUserId(), "connected", CONNECTED_TO, "has", HAS, "name", parameters.getCollaborationName()));
        return response;
    }

    @Override
    public void updateKnowledgeSpace(GJaxbUpdateKnowledgeSpace parameters) {
        put(parameters.getNode(), KNOWLEDGE_SPACE, "Knowledge_Space", CoreGovImpl.c(parameters), CoreGovImpl.k(parameters), true);
    }

    @Override
    public void removeKnowledgeSpace(GJaxbRemoveKnowledgeSpace parameters) {
        Graph.tx(tx -> remove(space(tx, parameters.getId(), null, null)));
    }
}
