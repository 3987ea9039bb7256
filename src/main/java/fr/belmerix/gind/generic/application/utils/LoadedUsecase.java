/*
 * Pairs a collaboration node with a knowledge-space node as one mutable value, read and replaced
 * through getters and setters.
 */
package fr.belmerix.gind.generic.application.utils;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

public class LoadedUsecase {

	/**
	 * Package-private fields, so classes in this package can change them without the setters.
	 */
	GJaxbNode collaboration;
	GJaxbNode knowledgeSpace;

	/**
	 * Stores both nodes as given, with no null check.
	 */
	public LoadedUsecase(GJaxbNode collaboration, GJaxbNode knowledgeSpace) {
		super();
		this.collaboration = collaboration;
		this.knowledgeSpace = knowledgeSpace;
	}

	public GJaxbNode getCollaboration() {
		return collaboration;
	}

	public void setCollaboration(GJaxbNode collaboration) {
		this.collaboration = collaboration;
	}

	public GJaxbNode getKnowledgeSpace() {
		return knowledgeSpace;
	}

	public void setKnowledgeSpace(GJaxbNode knowledgeSpace) {
		this.knowledgeSpace = knowledgeSpace;
	}
}
