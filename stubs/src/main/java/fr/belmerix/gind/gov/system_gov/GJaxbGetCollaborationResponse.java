/* Stand-in for the system governance service's getCollaboration response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbGetCollaborationResponse extends GJaxbNodeResponse {
}
