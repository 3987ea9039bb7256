/* Stand-in for the system governance service's getAllUsers request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbGetAllUsers {
}
