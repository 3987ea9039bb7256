/*
 * Authorizes a role by reading the user's roles property as a JSON object keyed by role name;
 * DWUser.isAdmin applies the same test to "admin".
 */
package fr.belmerix.gind.generic.application.auth;

import fr.belmerix.gind.generic.application.users.DWUser;

import io.dropwizard.auth.Authorizer;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.json.JSONObject;

/**
 * Grants a role when the user's `roles` property has it checked, e.g. {"admin":{"checked":true}}.
 */
public class UserRoleAuthorizer implements Authorizer<DWUser> {

    @Override
    public boolean authorize(DWUser user, String role, ContainerRequestContext requestContext) {
        String roles = user.getPropertyValue("roles");
        // A user with a missing or blank roles property holds no role. A roles value that is not a
        // JSON object makes the JSONObject constructor throw.
        if (roles == null || roles.isBlank()) {
            return false;
        }
        JSONObject r = new JSONObject(roles).optJSONObject(role);
        return r != null && r.optBoolean("checked");
    }
}
