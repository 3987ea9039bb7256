/* Stand-in for the system governance service's selected knowledge space (the shared one). */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbSelectedKnowledgeSpace extends fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace {
}
