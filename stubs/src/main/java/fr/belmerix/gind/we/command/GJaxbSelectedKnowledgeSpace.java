/* Stand-in for the workflow engine command's selected knowledge space (the shared one). */
package fr.belmerix.gind.we.command;

public class GJaxbSelectedKnowledgeSpace extends fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace {
}
