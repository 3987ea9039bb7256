package fr.belmerix.gind.generic.application.bundles.modifier;

/**
 * Puts the application's name in place of ##application_name## in the text assets served.
 */
public class ApplicationNameModifierResource {

    private final String applicationName;

    public ApplicationNameModifierResource(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * Replaces every occurrence, not just the first. A null name throws NullPointerException.
     */
    public String modify(String content) {
        return content.replace("##application_name##", applicationName);
    }
}
