/* Stand-in for the meta-models governance client: every address leads to the one in-process service. */
package fr.belmerix.gind.gov.models.client;

import fr.belmerix.gind.gov.core.service.MetaModelsGovImpl;
import fr.belmerix.gind.gov.meta_models_gov.MetaModelsGov;

public class MetaModelsGovClient {

    public static MetaModelsGov createClient(String address) {
        return MetaModelsGovImpl.getInstance();
    }
}
