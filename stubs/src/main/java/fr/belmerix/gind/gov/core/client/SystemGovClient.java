/* Stand-in for the system governance client: every address leads to the one in-process service. */
package fr.belmerix.gind.gov.core.client;

import fr.belmerix.gind.gov.core.service.SystemGovImpl;
import fr.belmerix.gind.gov.system_gov.SystemGov;

public class SystemGovClient {

    public static SystemGov createClient(String address) {
        return SystemGovImpl.getInstance();
    }
}
