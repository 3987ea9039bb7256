/* Stand-in for the system governance service's getKnowledgeSpace response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbGetKnowledgeSpaceResponse extends GJaxbNodeResponse {
}
