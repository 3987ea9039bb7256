/* Stand-in for the campaign manager's getCampaignsWithoutResourcesByUser request: a plain JAXB-style bean. */
package fr.belmerix.gind.campaign.manager.client.data;

public class GJaxbGetCampaignsWithoutResourcesByUser {

    protected String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
