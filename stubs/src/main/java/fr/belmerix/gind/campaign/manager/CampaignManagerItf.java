/* Stand-in for the campaign manager service interface (the project only holds a client for now). */
package fr.belmerix.gind.campaign.manager;

public interface CampaignManagerItf {
}
