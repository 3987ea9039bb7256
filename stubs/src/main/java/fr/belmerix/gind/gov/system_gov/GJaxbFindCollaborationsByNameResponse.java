/* Stand-in for the system governance service's findCollaborationsByName response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbFindCollaborationsByNameResponse extends GJaxbNodesResponse {
}
