/* Stand-in for the campaign manager's notifier client: answers at its own address in the in-process registry, subscribes there to the
   campaign manager, and hands each campaign event to the matching on…Event method (which subclasses override). */
package fr.belmerix.gind.campaign.manager.client;

import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.eventtype.*;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import java.net.URL;

public class CampaignManagerNotifierClient extends AbstractNotifierClient {

    public CampaignManagerNotifierClient(URL serverAddress, URL myAddress) throws Exception {
        super(myAddress.toString());
        LocalRegistry.getInstance().register(address, this);
        subscribeOn(serverAddress.toString(), null);
    }

    /** The campaign manager delivers its events in-process, never as WS-Notification messages. */
    @Override
    public void notify(GJaxbNotify notify) {
    }

    void deliver(CampaignEvent event) {
        if (event instanceof GJaxbCreateCampaignEvent e) {
            onCreateCampaignEvent(e);
        } else if (event instanceof GJaxbUpdateCampaignEvent e) {
            onUpdateCampaignEvent(e);
        } else if (event instanceof GJaxbAddCampaignSolutionEvent e) {
            onAddSolutionEvent(e);
        } else if (event instanceof GJaxbRemoveCampaignSolutionEvent e) {
            onRemoveSolutionEvent(e);
        }
    }

    public void onCreateCampaignEvent(GJaxbCreateCampaignEvent content) {
    }

    public void onUpdateCampaignEvent(GJaxbUpdateCampaignEvent content) {
    }

    public void onAddSolutionEvent(GJaxbAddCampaignSolutionEvent content) {
    }

    public void onRemoveSolutionEvent(GJaxbRemoveCampaignSolutionEvent content) {
    }
}
