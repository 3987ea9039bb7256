/* Stand-in for the models governance client: every address leads to the one in-process service. */
package fr.belmerix.gind.gov.models.client;

import fr.belmerix.gind.gov.core.service.ModelsGovImpl;
import fr.belmerix.gind.gov.models_gov.ModelsGov;

public class ModelsGovClient {

    public static ModelsGov createClient(String address) {
        return ModelsGovImpl.getInstance();
    }
}
