/* Stand-in for the system governance service interface. */
package fr.belmerix.gind.gov.system_gov;

public interface SystemGov {
}
