/* Stand-in for the callback interface of the asynchronous deductions. */
package fr.belmerix.gind.gov.deduction;

public interface DeductionCallBack {

    GJaxbDeductionASyncCallBackResponseResponse deductionASyncCallBackResponse(GJaxbDeductionASyncCallBackResponse parameters) throws DeduceFault;
}
