/* Stand-in for the asynchronous deduction request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.deduction;

import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.processgeneratorinstance.GJaxbProcessGeneratorInstance;
import fr.belmerix.gind.workflow.report.GJaxbDeductionModeType;
import java.util.ArrayList;
import java.util.List;

public class GJaxbDeduceASync {

    protected GJaxbProcessGeneratorInstance processGeneratorInstance;

    protected GJaxbDeductionModeType deductionMode;

    protected InputDeductionData inputDeductionData;

    protected String currentCollaborationName;

    protected String currentKnowledgeSpaceName;

    protected String callBackAddress;

    public GJaxbProcessGeneratorInstance getProcessGeneratorInstance() {
        return processGeneratorInstance;
    }

    public void setProcessGeneratorInstance(GJaxbProcessGeneratorInstance processGeneratorInstance) {
        this.processGeneratorInstance = processGeneratorInstance;
    }

    public GJaxbDeductionModeType getDeductionMode() {
        return deductionMode;
    }

    public void setDeductionMode(GJaxbDeductionModeType deductionMode) {
        this.deductionMode = deductionMode;
    }

    public InputDeductionData getInputDeductionData() {
        return inputDeductionData;
    }

    public void setInputDeductionData(InputDeductionData inputDeductionData) {
        this.inputDeductionData = inputDeductionData;
    }

    public String getCurrentCollaborationName() {
        return currentCollaborationName;
    }

    public void setCurrentCollaborationName(String currentCollaborationName) {
        this.currentCollaborationName = currentCollaborationName;
    }

    public String getCurrentKnowledgeSpaceName() {
        return currentKnowledgeSpaceName;
    }

    public void setCurrentKnowledgeSpaceName(String currentKnowledgeSpaceName) {
        this.currentKnowledgeSpaceName = currentKnowledgeSpaceName;
    }

    public String getCallBackAddress() {
        return callBackAddress;
    }

    public void setCallBackAddress(String callBackAddress) {
        this.callBackAddress = callBackAddress;
    }


    public static class InputDeductionData {

        protected List<GJaxbProperty> property;

        public List<GJaxbProperty> getProperty() {
            if (property == null) {
                property = new ArrayList<GJaxbProperty>();
            }
            return property;
        }
    }

}
