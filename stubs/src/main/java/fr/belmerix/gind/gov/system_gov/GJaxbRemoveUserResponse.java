/* Stand-in for the system governance service's removeUser response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbRemoveUserResponse extends GJaxbIdResponse {
}
