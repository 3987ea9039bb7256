/*
 * Resolves Basic credentials to a DWUser by asking the system governance client for the User node
 * matching the login and password. No match gives an empty result, which the Authenticator
 * contract treats as invalid credentials.
 */
package fr.belmerix.gind.generic.application.auth;

import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.system_gov.GJaxbFindUserByLoginAndPassword;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.rio.dw.resources.gov.SystemResource;

import io.dropwizard.auth.AuthenticationException;
import io.dropwizard.auth.Authenticator;
import io.dropwizard.auth.basic.BasicCredentials;

import java.util.Optional;

/**
 * Checks Basic credentials (login and password) against the system governance's users.
 */
public class BasicAuthenticator implements Authenticator<BasicCredentials, DWUser> {

    private final SystemResource system;

    public BasicAuthenticator(SystemResource system) {
        this.system = system;
    }

    @Override
    public Optional<DWUser> authenticate(BasicCredentials credentials) throws AuthenticationException {
        // Without a system resource no credentials can be checked, so every request is refused
        // instead of failing.
        if (system == null) {
            return Optional.empty();
        }
        try {
            GJaxbFindUserByLoginAndPassword req = new GJaxbFindUserByLoginAndPassword();
            req.setLogin(credentials.getUsername());
            req.setPassword(credentials.getPassword());
            GJaxbNode user = system.getSystemClient().findUserByLoginAndPassword(req).getNode();
            return user == null ? Optional.empty() : Optional.of(new DWUser(user, system.getSystemClient()));
        } catch (Exception e) {
            throw new AuthenticationException(e.getMessage(), e);
        }
    }
}
