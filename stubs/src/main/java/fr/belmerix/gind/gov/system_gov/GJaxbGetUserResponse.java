/* Stand-in for the system governance service's getUser response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbGetUserResponse extends GJaxbNodeResponse {
}
