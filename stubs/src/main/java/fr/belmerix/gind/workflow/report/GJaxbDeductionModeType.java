/* Stand-in for the modes of a deduction. */
package fr.belmerix.gind.workflow.report;

public enum GJaxbDeductionModeType {
    ONE_SOLUTION, ALL_SOLUTIONS;

    public String value() {
        return name();
    }

    public static GJaxbDeductionModeType fromValue(String v) {
        return valueOf(v);
    }
}
