/* Stand-in for the event that carries the progress of a deduction. */
package fr.belmerix.gind.eventtype;

import fr.belmerix.gind.workflow.report.GJaxbDeductionProgress;

public class GJaxbDeductionProgressEvent {

    protected String collaborationName;

    protected String knowledgeSpaceName;

    protected GJaxbDeductionProgress deductionProgress;

    public String getCollaborationName() {
        return collaborationName;
    }

    public void setCollaborationName(String collaborationName) {
        this.collaborationName = collaborationName;
    }

    public String getKnowledgeSpaceName() {
        return knowledgeSpaceName;
    }

    public void setKnowledgeSpaceName(String knowledgeSpaceName) {
        this.knowledgeSpaceName = knowledgeSpaceName;
    }

    public GJaxbDeductionProgress getDeductionProgress() {
        return deductionProgress;
    }

    public void setDeductionProgress(GJaxbDeductionProgress deductionProgress) {
        this.deductionProgress = deductionProgress;
    }

}
