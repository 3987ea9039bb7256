/* Stand-in for the system governance service's removeCollaboration response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbRemoveCollaborationResponse extends GJaxbIdResponse {
}
