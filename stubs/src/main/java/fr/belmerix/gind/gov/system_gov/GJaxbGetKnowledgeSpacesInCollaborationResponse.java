/* Stand-in for the system governance service's getKnowledgeSpacesInCollaboration response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbGetKnowledgeSpacesInCollaborationResponse extends GJaxbNodesResponse {
}
