/* Stand-in for the system governance service's findUserByEmail response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbFindUserByEmailResponse extends GJaxbNodeResponse {
}
