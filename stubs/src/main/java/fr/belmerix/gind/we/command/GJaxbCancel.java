/* Stand-in for the workflow engine's cancel command: a plain JAXB-style bean. */
package fr.belmerix.gind.we.command;

public class GJaxbCancel {

    protected String processInstanceId;

    protected GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace;

    public GJaxbSelectedKnowledgeSpace getSelectedKnowledgeSpace() {
        return selectedKnowledgeSpace;
    }

    public void setSelectedKnowledgeSpace(GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace) {
        this.selectedKnowledgeSpace = selectedKnowledgeSpace;
    }

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }
}
