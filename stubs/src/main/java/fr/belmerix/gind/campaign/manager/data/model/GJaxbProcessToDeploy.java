/* Stand-in for the campaign manager's process to deploy. */
package fr.belmerix.gind.campaign.manager.data.model;

public class GJaxbProcessToDeploy {
}
