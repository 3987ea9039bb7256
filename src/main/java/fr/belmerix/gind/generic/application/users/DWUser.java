/*
 * Wraps a system User node as the request principal and reads or writes its GJaxbProperty list by
 * name. login gives the principal name, roles drives the admin check, and the current
 * collaboration and knowledge space are two more properties. All changes are made in place on the
 * held node.
 */
package fr.belmerix.gind.generic.application.users;

import fr.belmerix.gind.gov.system_gov.SystemGov;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.security.Principal;

import org.json.JSONObject;

/**
 * The authenticated user (the @Auth principal): a system User node. The current collaboration and
 * knowledge space are kept in the node's properties, so that updating the user stores them.
 */
public class DWUser implements Principal {

    private GJaxbNode user;

    private final boolean fake;

    public DWUser(GJaxbNode user, SystemGov systemClient) {
        this(user, false, systemClient);
    }

    public DWUser(GJaxbNode user, boolean fake, SystemGov systemClient) {
        this.user = user;
        this.fake = fake;
    }

    public GJaxbNode getUser() {
        return user;
    }

    public void setUser(GJaxbNode user) {
        this.user = user;
    }

    public boolean isFake() {
        return fake;
    }

    public String getUserId() {
        return user.getId();
    }

    @Override
    public String getName() {
        return getPropertyValue("login");
    }

    public String getPassword() {
        return getPropertyValue("password");
    }

    /**
     * Scans the node's properties in order; the first one with a matching name wins. Null means
     * the property is absent or has a null value.
     */
    public String getPropertyValue(String name) {
        for (GJaxbProperty p : user.getProperty()) {
            if (name.equals(p.getName())) {
                return p.getValue();
            }
        }
        return null;
    }

    /**
     * Updates the first property with that name, or appends a new one when none exists, so
     * repeated calls for an absent name add it only once.
     */
    private void setPropertyValue(String name, String value) {
        for (GJaxbProperty p : user.getProperty()) {
            if (name.equals(p.getName())) {
                p.setValue(value);
                return;
            }
        }
        GJaxbProperty p = new GJaxbProperty();
        p.setName(name);
        p.setValue(value);
        user.getProperty().add(p);
    }

    /**
     * e.g. {"admin":{"checked":true}} gives true, while {"admin":{"checked":false}}, no admin
     * entry, or a missing or blank roles value gives false.
     */
    public boolean isAdmin() {
        String roles = getPropertyValue("roles");
        if (roles == null || roles.isBlank()) {
            return false;
        }
        JSONObject admin = new JSONObject(roles).optJSONObject("admin");
        return admin != null && admin.optBoolean("checked");
    }

    public String getCurrentCollaborationName() {
        return getPropertyValue("currentCollaborationName");
    }

    public void setCurrentCollaborationName(String name) {
        setPropertyValue("currentCollaborationName", name);
    }

    public String getCurrentKnowledgeSpaceName() {
        return getPropertyValue("currentKnowledgeSpaceName");
    }

    public void setCurrentKnowledgeSpaceName(String name) {
        setPropertyValue("currentKnowledgeSpaceName", name);
    }
}
