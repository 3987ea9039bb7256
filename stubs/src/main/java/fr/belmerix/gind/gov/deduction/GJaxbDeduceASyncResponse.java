/* Stand-in for the answer to an asynchronous deduction request: the id of the deduction started. */
package fr.belmerix.gind.gov.deduction;

public class GJaxbDeduceASyncResponse {

    protected String deductionId;

    public String getDeductionId() {
        return deductionId;
    }

    public void setDeductionId(String deductionId) {
        this.deductionId = deductionId;
    }

}
