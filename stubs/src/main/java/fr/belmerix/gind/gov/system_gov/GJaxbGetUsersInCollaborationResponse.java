/* Stand-in for the system governance service's getUsersInCollaboration response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbGetUsersInCollaborationResponse extends GJaxbNodesResponse {
}
