/* Stand-in for the deduction service interface (the project only holds a client for now). */
package fr.belmerix.gind.gov.deduction;

public interface Deduction {
}
