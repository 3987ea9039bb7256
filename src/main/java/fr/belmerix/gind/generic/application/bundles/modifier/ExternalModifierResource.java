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

    private static final String URL_PREFIX = "/resourcesFolder/";

    public ExternalModifierResource(String applicationName, Configuration conf) {
    }

    /**
     * The file that a path under the webjars stands for, or null when the path is not in the
     * resources folder. The URLs of a knowledge space's files leave out the collaboration folder
     * they are stored under, so the collaboration folders are looked in too.
     */
    public File find(String path) throws IOException {
        if (path == null || !path.startsWith(URL_PREFIX)) {
            return null;
        }
        File root = new File(RESOURCES_FOLDER).getCanonicalFile();
        String relative = path.substring(URL_PREFIX.length());
        File file = inside(root, new File(root, relative));
        File[] collaborations = root.listFiles(File::isDirectory);
        for (int i = 0; file == null && collaborations != null && i < collaborations.length; i++) {
            file = inside(root, new File(collaborations[i], relative));
        }
        return file;
    }

    private static File inside(File root, File file) throws IOException {
        File canonical = file.getCanonicalFile();
        return canonical.getPath().startsWith(root.getPath() + File.separator) && canonical.isFile() ? canonical : null;
    }
}
