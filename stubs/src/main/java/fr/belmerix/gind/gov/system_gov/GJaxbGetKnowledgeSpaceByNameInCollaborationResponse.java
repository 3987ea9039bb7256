/* Stand-in for the system governance service's getKnowledgeSpaceByNameInCollaboration response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbGetKnowledgeSpaceByNameInCollaborationResponse extends GJaxbNodeResponse {
}
