/* Stand-in for the platform's use case project: a folder (on disk, or on the class path for embedded use cases) whose files are
   sorted into resources by the layout the project export writes. */
package fr.belmerix.gind.usecases;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.usecase.GJaxbCompleteUsecaseDefinition;
import fr.belmerix.gind.usecase.GJaxbLocationType;
import fr.belmerix.gind.usecase.GJaxbModelURLType;
import fr.belmerix.gind.usecase.GJaxbResourceType;
import fr.belmerix.gind.usecase.GJaxbResourceURLType;
import fr.belmerix.gind.usecase.GJaxbShortUsecaseDefinitionType;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public abstract class RIOAbstractProject {

    private final String rootDirectory;

    private final GJaxbShortUsecaseDefinitionType usecaseDef = new GJaxbShortUsecaseDefinitionType();

    private final Map<GJaxbResourceType, List<GJaxbResourceURLType>> map = new EnumMap<GJaxbResourceType, List<GJaxbResourceURLType>>(GJaxbResourceType.class);

    private GJaxbResourceURLType project;

    /** A folder on disk, or else a folder of the class path (an embedded use case); the use case is named after the folder. */
    public RIOAbstractProject(String rootDirectory) throws Exception {
        beforeInit();
        this.rootDirectory = rootDirectory;
        for (GJaxbResourceType t : GJaxbResourceType.values()) {
            map.put(t, new ArrayList<GJaxbResourceURLType>());
        }
        Path root;
        if (new File(rootDirectory).isDirectory()) {
            root = new File(rootDirectory).toPath();
            usecaseDef.setLocation(GJaxbLocationType.DOWNLOADED);
        } else {
            URL url = Thread.currentThread().getContextClassLoader().getResource(rootDirectory);
            if (url == null) {
                throw new Exception("No use case folder " + rootDirectory);
            }
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException e) {
                    // already open
                }
                root = FileSystems.getFileSystem(uri).getPath(rootDirectory);
            } else {
                root = Paths.get(uri);
            }
            usecaseDef.setLocation(GJaxbLocationType.EMBEDDED);
        }
        String name = root.getFileName().toString();
        usecaseDef.setName(name);
        usecaseDef.setFriendlyName(RegExpHelper.toRegexFriendlyName(name));
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                add(root.relativize(p).toString().replace('\\', '/'), p.toUri().toString());
            }
        }
        afterInit();
    }

    public abstract void beforeInit() throws Exception;

    public abstract void afterInit() throws Exception;

    private void add(String path, String url) {
        String file = path.substring(path.lastIndexOf('/') + 1);
        String base = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
        GJaxbResourceType type = null;
        GJaxbResourceURLType r = new GJaxbResourceURLType();
        if (path.equals("models/project.xml")) {
            project = r;
        } else if (path.startsWith("models/") && file.endsWith(".xml")) {
            GJaxbModelURLType m = new GJaxbModelURLType();
            boolean freezed = base.startsWith("freezed_");
            m.setStatus(freezed ? GJaxbStatusType.FREEZE : GJaxbStatusType.ACTIVE);
            m.setCategory(freezed ? base.substring("freezed_".length()) : base);
            r = m;
            type = GJaxbResourceType.MODEL;
        } else if (path.equals("metamodel/domain.xml")) {
            type = GJaxbResourceType.DOMAIN;
        } else if (path.startsWith("metamodel/") && file.endsWith("_Package.xml")) {
            type = GJaxbResourceType.PACKAGE;
        } else if (path.startsWith("interpretation_rules/cep_rules/") && file.endsWith(".xml")) {
            type = GJaxbResourceType.CEP_RULE;
        } else if (path.startsWith("interpretation_rules/ml_rules/") && file.equals("mlConfig.xml")) {
            type = GJaxbResourceType.ML_RULE;
        } else if (path.startsWith("distance_time_cache_matrix/") && file.endsWith(".xml")) {
            type = GJaxbResourceType.DISTANCE_TIME_MATRIX;
        } else if (path.startsWith("game_scenarios/datasets/")) {
            type = GJaxbResourceType.DATASET;
        } else if (path.startsWith("game_scenarios/") && file.endsWith(".xml")) {
            type = GJaxbResourceType.GAME_SCENARIO;
        } else if (path.startsWith("database/backup/")) {
            type = GJaxbResourceType.BACKUP_DATABASE;
            base = path;
        } else if (path.startsWith("rag/")) {
            type = GJaxbResourceType.RAG;
        }
        r.setName(path.equals("models/project.xml") ? "project" : base);
        r.setUrl(url);
        r.setSelected(true);
        if (type != null) {
            map.get(type).add(r);
        }
    }

    public String getRootDirectory() {
        return rootDirectory;
    }

    public GJaxbShortUsecaseDefinitionType getUsecaseDef() {
        return usecaseDef;
    }

    /** Every kind of resource, with an empty list when the use case has none. */
    public Map<GJaxbResourceType, List<GJaxbResourceURLType>> getMap() {
        return map;
    }

    /** The project model (models/project.xml), or null. */
    public GJaxbResourceURLType getProject() {
        return project;
    }

    public GJaxbResourceURLType findResourceByName(String name, GJaxbResourceType type) {
        return map.get(type).stream().filter(r -> r.getName().equals(name)).findFirst().orElse(null);
    }

    public GJaxbCompleteUsecaseDefinition createCompleteUsecaseDefinition() {
        GJaxbCompleteUsecaseDefinition def = new GJaxbCompleteUsecaseDefinition();
        def.setName(usecaseDef.getName());
        def.setFriendlyName(usecaseDef.getFriendlyName());
        def.setLocation(usecaseDef.getLocation());
        def.setUrl(usecaseDef.getUrl());
        for (Map.Entry<GJaxbResourceType, List<GJaxbResourceURLType>> e : map.entrySet()) {
            if (!e.getValue().isEmpty()) {
                GJaxbCompleteUsecaseDefinition.ResourcesByType byType = new GJaxbCompleteUsecaseDefinition.ResourcesByType();
                byType.setType(e.getKey());
                byType.getResources().addAll(e.getValue());
                def.getResourcesByType().add(byType);
            }
        }
        return def;
    }
}
