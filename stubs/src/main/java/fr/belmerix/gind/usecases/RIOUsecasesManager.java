/* Stand-in for the platform's use case catalogue: the use cases embedded on the class path and the ones downloaded (from the zip
   at a definition's url) since start. */
package fr.belmerix.gind.usecases;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.usecase.GJaxbCompleteUsecaseDefinition;
import fr.belmerix.gind.usecase.GJaxbShortUsecaseDefinitionType;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RIOUsecasesManager {

    /** Each sub-folder of this class path folder is an embedded use case. */
    public static final String EMBEDDED_ROOT = "META-INF/resources/rio-uc-resources/gind/usecases";

    private static final Map<String, RIOUsecasesManager> INSTANCES = new ConcurrentHashMap<String, RIOUsecasesManager>();

    // friendly name (lower case) -> folder of a downloaded use case
    private final Map<String, Path> downloaded = new ConcurrentHashMap<String, Path>();

    public static RIOUsecasesManager getInstance(String version) {
        return INSTANCES.computeIfAbsent(String.valueOf(version), v -> new RIOUsecasesManager());
    }

    private static RIOAbstractProject open(String folder) throws Exception {
        return new RIOAbstractProject(folder) {

            @Override
            public void beforeInit() {
            }

            @Override
            public void afterInit() {
            }
        };
    }

    /** Read afresh at each call, so that resource selections never leak from one load to the next. */
    public List<RIOAbstractProject> getEmbeddedUsecases() throws Exception {
        List<RIOAbstractProject> res = new ArrayList<RIOAbstractProject>();
        URL url = Thread.currentThread().getContextClassLoader().getResource(EMBEDDED_ROOT);
        if (url != null) {
            URI uri = url.toURI();
            Path root;
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException e) {
                    // already open
                }
                root = FileSystems.getFileSystem(uri).getPath(EMBEDDED_ROOT);
            } else {
                root = Paths.get(uri);
            }
            try (Stream<Path> folders = Files.list(root)) {
                for (Path f : (Iterable<Path>) folders.filter(Files::isDirectory).sorted()::iterator) {
                    res.add(open(EMBEDDED_ROOT + "/" + f.getFileName().toString().replace("/", "")));
                }
            }
        }
        return res;
    }

    /** No remote catalogue is reachable from this build: the use cases offered for download are the ones already downloaded. */
    public List<GJaxbShortUsecaseDefinitionType> getDownloadUsecases() throws Exception {
        List<GJaxbShortUsecaseDefinitionType> res = new ArrayList<GJaxbShortUsecaseDefinitionType>();
        for (Path p : downloaded.values()) {
            res.add(open(p.toString()).getUsecaseDef());
        }
        return res;
    }

    /** Downloads the use case zip at the definition's url into a folder named after the use case. */
    public RIOAbstractProject download(GJaxbShortUsecaseDefinitionType def) throws Exception {
        String friendly = RegExpHelper.toRegexFriendlyName(def.getFriendlyName() != null ? def.getFriendlyName() : def.getName());
        Path known = friendly == null ? null : downloaded.get(friendly.toLowerCase());
        if (def.getUrl() == null) {
            if (known == null) {
                throw new Exception("The use case " + def.getName() + " has no url to download it from");
            }
            return open(known.toString());
        }
        Path dir = Files.createTempDirectory("usecases").resolve(friendly);
        try (InputStream in = URI.create(def.getUrl()).toURL().openStream(); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                Path target = dir.resolve(e.getName()).normalize();
                if (!target.startsWith(dir)) {
                    throw new Exception("Zip entry outside of the use case folder: " + e.getName());
                }
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        downloaded.put(friendly.toLowerCase(), dir);
        return open(dir.toString());
    }

    /** An embedded or downloaded use case of that friendly name (case ignored), else the definition's own download, else null; always a new
     * instance, read afresh. */
    public RIOAbstractProject findAvailableUsecaseByFriendlyName(String friendlyName, boolean newInstance, GJaxbCompleteUsecaseDefinition def) throws Exception {
        for (RIOAbstractProject p : getEmbeddedUsecases()) {
            if (p.getUsecaseDef().getFriendlyName().equalsIgnoreCase(friendlyName)) {
                return p;
            }
        }
        Path known = friendlyName == null ? null : downloaded.get(RegExpHelper.toRegexFriendlyName(friendlyName).toLowerCase());
        if (known != null) {
            return open(known.toString());
        }
        return def != null && def.getUrl() != null ? download(def) : null;
    }
}
