/* Stand-in for the campaign manager's getAllCampaignsWithoutResources request: a plain JAXB-style bean. */
package fr.belmerix.gind.campaign.manager.client.data;

public class GJaxbGetAllCampaignsWithoutResources {
}
