/* Stand-in for the system governance service's addCollaboration response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbAddCollaborationResponse extends GJaxbIdResponse {
}
