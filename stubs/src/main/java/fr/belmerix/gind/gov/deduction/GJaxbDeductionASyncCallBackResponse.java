/* Stand-in for the callback message of an asynchronous deduction. */
package fr.belmerix.gind.gov.deduction;

import fr.belmerix.gind.workflow.report.GJaxbDeductionProgress;

public class GJaxbDeductionASyncCallBackResponse {

    protected GJaxbDeductionProgress deductionProgress;

    public GJaxbDeductionProgress getDeductionProgress() {
        return deductionProgress;
    }

    public void setDeductionProgress(GJaxbDeductionProgress deductionProgress) {
        this.deductionProgress = deductionProgress;
    }

}
