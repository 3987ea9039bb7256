/* Stand-in helper: the common part of the governance requests that work in a selected knowledge space. */
package fr.belmerix.gind.sharedOptions;

public abstract class GJaxbSpaceRequest {

    protected GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace;

    public GJaxbSelectedKnowledgeSpace getSelectedKnowledgeSpace() {
        return selectedKnowledgeSpace;
    }

    public void setSelectedKnowledgeSpace(GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace) {
        this.selectedKnowledgeSpace = selectedKnowledgeSpace;
    }

    public boolean isSetSelectedKnowledgeSpace() {
        return selectedKnowledgeSpace != null;
    }
}
