/* Stand-in for the campaign manager's deleteCampaign response: a plain JAXB-style bean. */
package fr.belmerix.gind.campaign.manager.client.data;

public class GJaxbDeleteCampaignResponse {

    protected boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
