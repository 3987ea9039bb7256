/* Stand-in for the deduction service interface. */
package fr.belmerix.gind.gov.deduction;

public interface Deduction {

    GJaxbDeduceASyncResponse deduceASync(GJaxbDeduceASync parameters) throws DeduceFault;
}
