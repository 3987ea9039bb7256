/* Stand-in for the platform's constants: where the resources folder lies and its URL under the webjars. */
package fr.belmerix.gind.commons.utils;

public class RIOConstant {

    public static final String RESOURCES_FOLDER = "target/resourcesFolder";

    public static final String WEBJARS_RESOURCES_FOLDER = "/webjars/resourcesFolder";
}
