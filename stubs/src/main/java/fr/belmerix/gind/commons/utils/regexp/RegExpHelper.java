/* Stand-in for the platform's regexp helper: only the members that the project calls. */
package fr.belmerix.gind.commons.utils.regexp;

public class RegExpHelper {

    /** Keeps letters, digits and '_', turns every other character into '_'; applying it twice changes nothing. */
    public static String toRegexFriendlyName(String name) {
        if (name == null) {
            return null;
        }
        return name.replaceAll("[^A-Za-z0-9_]", "_");
    }
}
