package fr.belmerix.gind.generic.application.bundles.modifier;

import fr.belmerix.gind.commons.utils.RIOConstant;
import fr.belmerix.gind.launcher.Configuration;

import java.io.File;
import java.io.IOException;

/**
 * Serves the files of the resources folder (uploads, generated icons, shared resources) under
 * webjars/resourcesFolder/.
 */
public class ExternalModifierResource {

    public static final String RESOURCES_FOLDER = RIOConstant.RESOURCES_FOLDER;

    public static final String URL_PREFIX = "/resourcesFolder/";

    public ExternalModifierResource(String applicationName, Configuration conf) {
    }

    /** The file that a path under the webjars stands for, or null when the path is not in the resources folder. */
    public File find(String path) throws IOException {
        if (path == null || !path.startsWith(URL_PREFIX)) {
            return null;
        }
        File root = new File(RESOURCES_FOLDER).getCanonicalFile();
        File file = new File(root, path.substring(URL_PREFIX.length())).getCanonicalFile();
        return file.getPath().startsWith(root.getPath() + File.separator) && file.isFile() ? file : null;
    }
}
