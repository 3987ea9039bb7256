/* Stand-in for the system governance service's updateUser response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbUpdateUserResponse extends GJaxbIdResponse {
}
