/* Stand-in for the governance services' notification option: whether a change is notified. */
package fr.belmerix.gind.sharedOptions;

public class GJaxbNotification {

    protected boolean activateNotification;

    public boolean isActivateNotification() {
        return activateNotification;
    }

    public void setActivateNotification(boolean activateNotification) {
        this.activateNotification = activateNotification;
    }
}
