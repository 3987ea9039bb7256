/* Stand-in for the system governance service's findUserByLoginAndPassword request (plain password): a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbFindUserByLoginAndPassword {

    protected String login;

    protected String password;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
