/* Stand-in for the system governance service's getAdministrators response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbGetAdministratorsResponse extends GJaxbNodesResponse {
}
