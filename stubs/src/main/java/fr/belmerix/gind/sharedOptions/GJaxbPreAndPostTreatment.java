/* Stand-in for the governance services' option that turns the pre- and post-treatments on or off. */
package fr.belmerix.gind.sharedOptions;

public class GJaxbPreAndPostTreatment {

    protected boolean activatePreAndPostTreatment;

    public boolean isActivatePreAndPostTreatment() {
        return activatePreAndPostTreatment;
    }

    public void setActivatePreAndPostTreatment(boolean activatePreAndPostTreatment) {
        this.activatePreAndPostTreatment = activatePreAndPostTreatment;
    }
}
