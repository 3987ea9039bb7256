/* Stand-in for the system governance service's getAllUsers response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbGetAllUsersResponse extends GJaxbNodesResponse {
}
