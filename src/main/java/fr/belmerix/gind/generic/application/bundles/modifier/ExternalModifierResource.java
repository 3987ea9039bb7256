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

    private static final String SHARE_PREFIX = "share/";

    public ExternalModifierResource(String applicationName, Configuration conf) {
    }

    /**
     * The file that a path under the webjars stands for, or null when the path is not in the
     * resources folder. The URLs of a knowledge space's files leave out the collaboration folder
     * they are stored under, so the collaboration folders are looked in too. A URL of the shared
     * form share/&lt;rest&gt; that is not a file is looked up as &lt;rest&gt; in the same way: files
     * stored with no knowledge space are answered under share/.
     */
    public File find(String path) throws IOException {
        if (path == null || !path.startsWith(URL_PREFIX)) {
            return null;
        }
        // The root is made canonical so the prefix check in inside compares resolved paths, after
        // .. and links are resolved.
        File root = new File(RESOURCES_FOLDER).getCanonicalFile();
        String relative = path.substring(URL_PREFIX.length());
        File file = inside(root, new File(root, relative));
        // The root is tried before any collaboration folder. Among those folders the first match
        // wins, and listFiles gives no fixed order.
        File[] collaborations = root.listFiles(File::isDirectory);
        for (int i = 0; file == null && collaborations != null && i < collaborations.length; i++) {
            file = inside(root, new File(collaborations[i], relative));
        }
        // Each call removes one share/ prefix, so the recursion ends. For example,
        // share/share/a.png is tried as share/share/a.png, then share/a.png, then a.png.
        if (file == null && relative.startsWith(SHARE_PREFIX)) {
            return find(URL_PREFIX + relative.substring(SHARE_PREFIX.length()));
        }
        return file;
    }

    private static File inside(File root, File file) throws IOException {
        File canonical = file.getCanonicalFile();
        // The separator after the root keeps a sibling folder such as resources2 out, and refuses
        // the root itself. Directories answer null.
        return canonical.getPath().startsWith(root.getPath() + File.separator) && canonical.isFile() ? canonical : null;
    }
}
