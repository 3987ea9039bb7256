/* Stand-in for the system governance service's findCollaborationsOfUser response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbFindCollaborationsOfUserResponse extends GJaxbNodesResponse {
}
