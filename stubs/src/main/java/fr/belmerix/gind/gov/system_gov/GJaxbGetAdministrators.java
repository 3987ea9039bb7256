/* Stand-in for the system governance service's getAdministrators request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbGetAdministrators {
}
