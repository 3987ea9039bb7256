/* Stand-in for the system governance service's connectUserToCollaboration response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbConnectUserToCollaborationResponse extends GJaxbIdResponse {
}
