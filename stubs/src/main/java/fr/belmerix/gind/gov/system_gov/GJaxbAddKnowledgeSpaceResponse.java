/* Stand-in for the system governance service's addKnowledgeSpace response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbAddKnowledgeSpaceResponse extends GJaxbIdResponse {
}
