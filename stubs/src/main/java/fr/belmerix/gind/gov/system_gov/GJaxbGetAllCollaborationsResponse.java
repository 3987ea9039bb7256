/* Stand-in for the system governance service's getAllCollaborations response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbGetAllCollaborationsResponse extends GJaxbNodesResponse {
}
