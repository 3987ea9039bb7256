package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.commons.utils.RIOConstant;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.game_master.data.GJaxbGameScenario;
import fr.belmerix.gind.game_master.data.GJaxbPlannedMessage;
import fr.belmerix.gind.game_master.data.GJaxbPlannedReferencedActuality;
import fr.belmerix.gind.game_master.data.GJaxbScenarioFork;
import fr.belmerix.gind.game_master.data.GJaxbScenarioInstant;
import fr.belmerix.gind.game_master.data.GJaxbScenarioTrack;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The archive of a game scenario lives in one folder, next to its datasets
 * and pictures:
 *
 * <pre>
 * game_scenarios/&lt;scenario&gt;/...
 * game_scenarios/&lt;scenario&gt;/datasets/...
 * game_scenarios/&lt;scenario&gt;/media/...
 * </pre>
 *
 * The pictures embedded in the scenario (references and messages) are
 * referenced by their relative "./..." path.
 */
public final class GameScenarioArchive {

    /**
     * The root of the game scenario archives.
     */
    public static final String ROOT = "game_scenarios/";

    /**
     * The folder of the datasets referenced by a scenario, under its folder.
     */
    public static final String DATASETS = "./datasets/";

    /**
     * The folder of the pictures of a scenario, under its folder.
     */
    public static final String MEDIA = "./media/";

    private GameScenarioArchive() {
    }

    /**
     * A picture reference of a scenario (its URL accessor and mutator).
     */
    public record MediaReference(Supplier<String> getter, Consumer<String> setter) {

        public String get() {
            return getter.get();
        }

        public void set(String url) {
            setter.accept(url);
        }

    }

    /**
     * The folder name of a game scenario: its name with the special characters
     * replaced by underscores.
     */
    public static String folderName(String scenarioName) {
        // Runs of reserved characters and whitespace collapse into one underscore: "Flood: Lyon
        // (2)" gives "Flood_Lyon_2_". A null or blank name gives "scenario", so such scenarios
        // share one folder.
        String name = scenarioName == null ? "" : scenarioName.trim().replaceAll("[\\\\/:*?\"<>|&;$%@#()+,\\s]+", "_");
        return name.isEmpty() ? "scenario" : name.matches("\\.+") ? name.replace('.', '_') : name;
    }

    /**
     * The folder of the archive of the given game scenario.
     */
    public static String folder(GJaxbGameScenario scenario) {
        return ROOT + folderName(scenario.getName()) + "/";
    }

    /**
     * The pictures referenced by the given scenario (in the references and the
     * messages of all its instants and tracks).
     */
    public static List<MediaReference> mediaReferences(GJaxbGameScenario scenario) {
        List<MediaReference> references = new ArrayList<>();
        // Instants of nested forks are included, so pictures of every track at any depth are
        // found.
        for (GJaxbScenarioInstant instant : allInstants(scenario.getInstant(), scenario.getFork())) {
            for (GJaxbPlannedReferencedActuality referenced : instant.getReferencedActuality()) {
                if (referenced.getPicture() != null && !referenced.getPicture().isBlank()) {
                    references.add(new MediaReference(referenced::getPicture, referenced::setPicture));
                }
            }
            for (GJaxbPlannedMessage message : instant.getMessage()) {
                List<String> pictures = message.getPicture();
                for (int i = 0; i < pictures.size(); i++) {
                    int index = i;
                    if (pictures.get(i) != null && !pictures.get(i).isBlank()) {
                        // The index is captured, so the reference stays valid only while the
                        // message's picture list keeps its order and size.
                        references.add(new MediaReference(() -> pictures.get(index), url -> pictures.set(index, url)));
                    }
                }
            }
        }
        return references;
    }

    private static List<GJaxbScenarioInstant> allInstants(List<GJaxbScenarioInstant> instants, List<GJaxbScenarioFork> forks) {
        // Copied so adding nested instants never changes the scenario's own list.
        List<GJaxbScenarioInstant> all = new ArrayList<>(instants);
        for (GJaxbScenarioFork fork : forks) {
            for (GJaxbScenarioTrack track : fork.getTrack()) {
                all.addAll(allInstants(track.getInstant(), track.getFork()));
            }
        }
        return all;
    }

    /**
     * Resolves a relative reference ("./datasets/...", "./media/...") against
     * the url of the scenario spec, spaces being encoded for the archive url.
     */
    public static String resolve(String scenarioUrl, String relative) {
        String base = scenarioUrl.substring(0, scenarioUrl.lastIndexOf('/') + 1);
        return base + relative.replaceFirst("^\\./", "").replace(" ", "%20");
    }

    /**
     * The file of a resource url of the local resources space, or null if it
     * is not a local resource url (or does not lie inside the resources
     * folder).
     */
    public static File resourceFile(String url, String collaborationName) {
        int index = url.indexOf(RIOConstant.WEBJARS_RESOURCES_FOLDER);
        if (index < 0) {
            return null;
        }
        String path = url.substring(index + RIOConstant.WEBJARS_RESOURCES_FOLDER.length()).replaceFirst("^/+", "");
        String collaboration = RegExpHelper.toRegexFriendlyName(collaborationName);
        // Paths not already under users/, share/ or the collaboration folder are taken as relative
        // to the collaboration folder.
        if (!path.startsWith("users/") && !path.startsWith("share/") && !path.startsWith(collaboration + "/")) {
            path = collaboration + "/" + path;
        }
        File file = new File(RIOConstant.RESOURCES_FOLDER, path);
        Path basePath = new File(RIOConstant.RESOURCES_FOLDER, ".").toPath().toAbsolutePath().normalize();
        // Rejects paths that, once ".." is resolved, end up outside the resources folder.
        if (!file.toPath().toAbsolutePath().normalize().startsWith(basePath)) {
            return null;
        }
        return file;
    }

    /**
     * Gives (and reserves) the archive file name of a picture, among the files
     * already taken by the other pictures (same url -> same file name).
     */
    public static String mediaFileName(String url, Map<String, String> namesByUrl) {
        String known = namesByUrl.get(url);
        if (known != null) {
            return known;
        }
        // Last path segment with reserved characters replaced; an empty segment, as in a url
        // ending with '/', falls back to "media".
        String base = url.substring(url.lastIndexOf('/') + 1).replaceAll("[\\\\/:*?\"<>|&;$%@#()+,\\s]+", "_");
        if (base.isEmpty()) {
            base = "media";
        }
        String stem = base.contains(".") ? base.substring(0, base.lastIndexOf('.')) : base;
        String extension = base.contains(".") ? base.substring(base.lastIndexOf('.')) : "";
        String name = base;
        int i = 2;
        // Suffixes count from 2 before the extension: a second "a.png" from another url becomes
        // "a_2.png", then "a_3.png". containsValue scans the whole map, so the cost grows with the
        // number of pictures.
        while (namesByUrl.containsValue(name)) {
            name = stem + "_" + i + extension;
            i++;
        }
        namesByUrl.put(url, name);
        return name;
    }

}
