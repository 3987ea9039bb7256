/* Stand-in for the empty answer to a deduction callback. */
package fr.belmerix.gind.gov.deduction;

public class GJaxbDeductionASyncCallBackResponseResponse {
}
