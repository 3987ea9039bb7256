/* Stand-in for the legacy Neo4j query service's selected knowledge space (the shared one). */
package fr.belmerix.gind.neo4j;

public class GJaxbSelectedKnowledgeSpace extends fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace {
}
