/* Stand-in for the models governance service's freeze request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.models_gov;

import fr.belmerix.gind.sharedOptions.GJaxbSpaceRequest;

public class GJaxbFreezeSyncModel extends GJaxbSpaceRequest {
}
