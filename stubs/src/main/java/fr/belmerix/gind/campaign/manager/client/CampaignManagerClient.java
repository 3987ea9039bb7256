/* Stand-in for the campaign manager client: the in-process campaign manager. */
package fr.belmerix.gind.campaign.manager.client;

import fr.belmerix.gind.campaign.manager.CampaignManagerItf;

public class CampaignManagerClient implements CampaignManagerItf {

    private static final CampaignManagerClient INSTANCE = new CampaignManagerClient();

    public static CampaignManagerItf createClient(String address) {
        return INSTANCE;
    }
}
