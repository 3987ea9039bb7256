/* Stand-in for the system governance service's findUserByLoginAndPassword response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbFindUserByLoginAndPasswordResponse extends GJaxbNodeResponse {
}
