/* Stand-in for the system governance service's findKnowledgeSpacesByUserAndCollaboration response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbFindKnowledgeSpacesByUserAndCollaborationResponse extends GJaxbNodesResponse {
}
