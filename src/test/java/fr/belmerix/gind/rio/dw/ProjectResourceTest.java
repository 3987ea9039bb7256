/*
 * Integration tests for the project endpoints, run against the application that
 * RunningApplication.base() starts on first use. Each test builds a project archive in memory
 * (zip, xmlNode, then archive or projectZip), uploads it through the hand-built multipart request,
 * and then calls other endpoints and checks their answers, often by reading stored nodes back
 * through nodes(). The login and collaboration are static and set once in user() before any test,
 * so every test shares one user and one collaboration and uses unique names to keep its spaces
 * apart. Expected node ids are rebuilt with in() and compared with what the server returns.
 */
package fr.belmerix.gind.rio.dw;

import static fr.belmerix.gind.rio.dw.SystemResourceTest.SYSTEM_NS;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.as;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.ids;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.prop;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.register;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The r-ioga projects (and their semantic export) of a registered user, in his own workspace. */
class ProjectResourceTest {

    /**
     * C is the collaborative model namespace: queries and assertions write its types as "{" + C +
     * "}Objective", and semantic exports are expected to contain C + "#Objective".
     */
    static final String RIOGA = "/rio/r-ioga", PROJECTS = RIOGA + "/projects", C = "http://fr.belmerix.gind/collaborative-model";

    /**
     * Both are set once by user() before the first test; collab is the collaboration the
     * registration answer reports as current, which is where importProject puts each space.
     */
    static String login, collab;

    @BeforeAll
    static void user() throws Exception {
        login = unique("proj");
        collab = prop(register(login), "currentCollaborationName");
    }

    /**
     * Form encoding in UTF-8: a space becomes '+' and other reserved characters become %XX, so
     * collaboration and space names can go safely into query parameters.
     */
    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Every character other than an ASCII letter, digit or underscore becomes '_', e.g. "My
     * Collab-1" gives "My_Collab_1".
     */
    static String friendly(String s) {
        return s.replaceAll("[^A-Za-z0-9_]", "_");
    }

    /** The id of a node stored in the space. */
    static String in(String id, String collaboration, String space) {
        // Only the collaboration is passed through friendly; the id and the space go in as given,
        // e.g. in("g1", "My Collab", "Sp") gives "g1_c__My_Collab_k__Sp".
        return id + "_c__" + friendly(collaboration) + "_k__" + space;
    }

    /** Sends bytes as a registered user (password "pw-" + login). */
    static <T> HttpResponse<T> call(String user, String method, String path, String contentType, byte[] body, HttpResponse.BodyHandler<T> answer) throws Exception {
        // The Basic credentials are user + ":pw-" + user in Base64, so "bob" is sent as the
        // encoding of "bob:pw-bob"; a null body becomes an empty body rather than an error.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(RunningApplication.base() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":pw-" + user).getBytes(StandardCharsets.UTF_8)));
        // With no content type, no header is added and the server sees no Content-Type.
        if (contentType != null) {
            b.header("Content-Type", contentType);
        }
        // A new client is made for each call; send blocks until the handler has read the whole
        // response.
        return HttpClient.newHttpClient().send(b.build(), answer);
    }

    /**
     * A null json sends neither body nor Content-Type; the answer is kept as raw bytes so zip and
     * workbook bodies can be inspected.
     */
    static HttpResponse<byte[]> bytes(String user, String method, String path, String json) throws Exception {
        return call(user, method, path, json == null ? null : "application/json", json == null ? null : json.getBytes(StandardCharsets.UTF_8), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** Posts a file as the multipart field "file". */
    static HttpResponse<String> upload(String user, String path, String fileName, byte[] content) throws Exception {
        // The body is assembled by hand: one part named "file", framed by the boundary "xb", which
        // must match the one declared in the Content-Type at the end.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The multipart format needs CRLF line ends and an empty line between the part headers and
        // the content.
        body.write(("--xb\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        body.write(content);
        // The closing delimiter carries a trailing "--"; without it the form is not terminated.
        body.write("\r\n--xb--\r\n".getBytes(StandardCharsets.UTF_8));
        return call(user, "POST", path, "multipart/form-data; boundary=xb", body.toByteArray(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Arguments alternate between entry name and text content, so zip("a.xml", "<a/>") makes one
     * entry; an odd count throws ArrayIndexOutOfBoundsException on the missing content.
     */
    static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                z.putNextEntry(new ZipEntry(namesAndContents[i]));
                z.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // The bytes are only read after try-with-resources has closed the stream, because closing
        // writes the zip's central directory and without it the archive would be incomplete.
        return out.toByteArray();
    }

    /**
     * A TreeMap keeps entries sorted by name, which the semantic export test relies on when it
     * compares the key list in order; each entry is decoded as UTF-8 text, and a repeated name
     * keeps the last content.
     */
    static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // readAllBytes on a ZipInputStream stops at the end of the current entry, so each
            // value holds just that entry.
            for (ZipEntry e = z.getNextEntry(); e != null; e = z.getNextEntry()) {
                entries.put(e.getName(), new String(z.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /**
     * The type is written as the prefix t bound to ns, and props alternate name and value, e.g.
     * xmlNode("g", ns, "Objective", "name", "G") gives one property named "name" with the value
     * "G"; values go in as given, so JSON text such as a ranges object is embedded literally.
     */
    static String xmlNode(String id, String ns, String type, String... props) {
        StringBuilder n = new StringBuilder("<node><id>" + id + "</id><type xmlns:t=\"" + ns + "\">t:" + type + "</type>");
        for (int i = 0; i < props.length; i += 2) {
            n.append("<property><name>" + props[i] + "</name><value>" + props[i + 1] + "</value></property>");
        }
        return n.append("</node>").toString();
    }

    /**
     * A project (id, name and the other properties given) of the collaborative domain, whose package "objectives" holds the concept
     * Objective with the metric "level", and one objective (goalId, named goal) of level ranges 1 to 5.
     */
    static byte[] projectZip(String id, String name, String goalId, String goal, String... projectProps) throws Exception {
        // The level value is the JSON text {"ranges":[1,5]}, which is what later makes
        // containsRangeOnMetricsOrIndicators answer hasRanges true.
        return archive(id, name, xmlNode(goalId, C, "Objective", "name", goal, "level", "{\"ranges\":[1,5]}"), projectProps);
    }

    /**
     * Builds four entries: the project node in the system namespace, the Collaborative domain, the
     * "objectives" package whose concept Objective has the METRIC "level", and the objectives
     * model holding the given node fragment.
     */
    static byte[] archive(String id, String name, String objectives, String... projectProps) throws Exception {
        // Copied into an ArrayList because List.of is immutable and addAll needs a mutable list;
        // name and domains always come first and the extra pairs follow.
        List<String> props = new ArrayList<>(List.of("name", name, "domains", "{\"collaborative\":{\"checked\":true}}"));
        props.addAll(List.of(projectProps));
        // The package's targetNamespace is C + "/objectives", the value the domain test later
        // expects back from findEffectivePackageByNameByProjectId.
        return zip("models/project.xml", "<genericModel>" + xmlNode(id, "http://fr.belmerix.gind/system", "Project", props.toArray(new String[0])) + "</genericModel>",
                "metamodel/domain.xml", "<domain><name>Collaborative</name></domain>",
                "metamodel/Objectives_Package.xml", "<package><name>objectives</name><targetNamespace>" + C + "/objectives</targetNamespace><effectiveMetaModel>"
                        + "<effectiveConcept><type xmlns:c=\"" + C + "\">c:Objective</type><metaProperty><name>level</name><type>METRIC</type></metaProperty>"
                        + "</effectiveConcept></effectiveMetaModel></package>",
                "models/objectives.xml", "<genericModel>" + objectives + "</genericModel>");
    }

    /** Imports the archive as the user (in his current collaboration): the space takes the name of the file. */
    static JSONObject importProject(String user, String fileName, byte[] zip) throws Exception {
        HttpResponse<String> r = upload(user, PROJECTS + "/importProject", fileName, zip);
        // Passing the body as the message shows the server's error text when the status is not
        // 200.
        assertEquals(200, r.statusCode(), r.body());
        return new JSONObject(r.body());
    }

    /** The names of the nodes of this type in the space, by id. */
    static Map<String, String> nodes(String user, String collaboration, String space, String type) throws Exception {
        // The MATCH needs both labels, the type and the space, so only nodes of that space are
        // counted; backticks are needed because the type label contains braces, colons and
        // slashes.
        HttpResponse<String> r = as(user, "GET", RunningApplication.APP + "/neo4j/query?collaborationName=" + enc(collaboration) + "&knowledgeSpaceName=" + enc(space)
                + "&query=" + enc("MATCH (n:`" + type + "`:`" + space + "`) RETURN n"), null);
        Map<String, String> names = new TreeMap<>();
        // Each node's id maps to its "name" property in a sorted map; if no node matches, the map
        // stays empty, which is the "nothing left" result the delete test checks for.
        new JSONObject(r.body()).getJSONObject("genericModel").getJSONArray("node").forEach(n -> names.put(((JSONObject) n).getString("id"), prop((JSONObject) n, "name")));
        return names;
    }

    static List<String> projects(String collaboration) throws Exception {
        // Always queried as the shared login; an unknown collaboration name is expected to give an
        // empty list.
        return ids(as(login, "GET", PROJECTS + "/findProjectsByUserAndCollaboration/x?qCollaborationName=" + enc(collaboration), null).body());
    }

    @Test
    void importsListsGetsAndDeletesAProject() throws Exception {
        // For a file named name + ".zip", the space is named name and the project id becomes
        // in(id, collab, name).
        String name = unique("Imp"), id = unique("proj_"), goal = unique("goal_");
        JSONObject imported = importProject(login, name + ".zip", projectZip(id, name, goal, "Goal"));
        String full = in(id, collab, name);
        assertEquals(full, imported.getString("projectId"));
        assertEquals(name, imported.getString("projectName"));
        assertTrue(projects(collab).contains(full));
        assertEquals(List.of(), projects(unique("Other")));
        // The short id goes in the path and the full in-space id in qid.
        JSONObject got = new JSONObject(as(login, "GET", PROJECTS + "/projects/" + id + "?qid=" + full, null).body());
        assertEquals(List.of(full, name), List.of(got.getString("id"), prop(got, "name")));
        // The objective's id is rebuilt inside the same space, so the expected map has a single
        // entry: in(goal, collab, name) to "Goal".
        assertEquals(Map.of(in(goal, collab, name), "Goal"), nodes(login, collab, name, "{" + C + "}Objective"));
        JSONObject found = new JSONObject(as(login, "GET", PROJECTS + "/getProjectByNameInCollaboration?projectName=" + name + "&collaborationName=" + enc(collab), null).body());
        assertEquals(full, found.getString("id"));

        // The DELETE answer names the deleted project; the checks after it show the project left
        // the list and its space lost its objective nodes.
        assertEquals(name, new JSONObject(as(login, "DELETE", PROJECTS + "/projects/" + id + "?qid=" + full, null).body()).getString("projectName"));
        assertFalse(projects(collab).contains(full));
        assertEquals(Map.of(), nodes(login, collab, name, "{" + C + "}Objective"));
    }

    @Test
    void exportsAProjectThatLoadsInAnotherCollaboration(@TempDir Path dir) throws Exception {
        String name = unique("Exp"), id = unique("proj_"), goal = unique("goal_");
        // An extra project property, "use dynamic MetaModel" set to "yes", is appended after name
        // and domains.
        importProject(login, name + ".zip", projectZip(id, name, goal, "Goal", "use dynamic MetaModel", "yes"));
        JSONObject request = new JSONObject().put("projectId", in(id, collab, name)).put("projectName", name);
        HttpResponse<byte[]> exported = bytes(login, "POST", PROJECTS + "/exportProject", request.toString());
        assertEquals(200, exported.statusCode());
        // The file name offered is the project name in lower case, e.g. "Exp1" gives "attachment;
        // filename=exp1.zip".
        assertEquals("attachment; filename=" + name.toLowerCase() + ".zip", exported.headers().firstValue("Content-Disposition").orElse(null));
        Map<String, String> entries = unzip(exported.body());
        // project.xml keeps the short project id, while objectives.xml carries the full in-space
        // id of the goal.
        assertTrue(entries.get("models/project.xml").contains("<id>" + id + "</id>"), entries.get("models/project.xml"));
        assertTrue(entries.get("models/objectives.xml").contains(in(goal, collab, name)), entries.get("models/objectives.xml"));
        assertTrue(entries.containsKey("metamodel/domain.xml"), entries.keySet().toString());

        // the archive, offered as a use case under another name, is loaded in another collaboration
        Path file = Files.write(dir.resolve("export.zip"), exported.body());
        String copy = unique("Copy"), other = unique("Other");
        // The archive is offered through a file: URI under the new name copy.
        JSONObject usecase = new JSONObject().put("name", copy).put("friendlyName", copy).put("url", file.toUri().toString());
        JSONObject def = new JSONObject(as(login, "POST", PROJECTS + "/downloadRemoteUsecase", usecase.toString()).body());
        List<String> kinds = new ArrayList<>();
        // Each resource is turned into "TYPE name", so the model entry models/objectives.xml is
        // expected to appear as "MODEL objectives".
        def.getJSONArray("resourcesByType").forEach(t -> ((JSONObject) t).getJSONArray("resources")
                .forEach(r -> kinds.add(((JSONObject) t).getString("type") + " " + ((JSONObject) r).getString("name"))));
        assertTrue(kinds.containsAll(List.of("MODEL objectives", "DOMAIN domain")), kinds.toString());
        JSONObject loaded = new JSONObject(as(login, "POST", PROJECTS + "/loadProjectFromUsecase?collaborationName=" + other, usecase.toString()).body());
        // Ids are rebuilt for the new collaboration and space, e.g. in(id, other, copy), while
        // projectName stays the original name from inside the archive.
        assertEquals(in(id, other, copy), loaded.getString("projectId"));
        assertEquals(name, loaded.getString("projectName"));
        assertEquals(Map.of(in(goal, other, copy), "Goal"), nodes(login, other, copy, "{" + C + "}Objective"));
    }

    @Test
    void exportsAndImportsTheDataOfAProjectAsAWorkbook() throws Exception {
        String from = unique("Xls"), fromId = unique("proj_"), goal = unique("goal_");
        importProject(login, from + ".zip", projectZip(fromId, from, goal, "Goal"));
        // Only the short id and the plain project name are given; the status check shows the body
        // as text if the export fails.
        HttpResponse<byte[]> workbook = bytes(login, "GET", PROJECTS + "/exportExcelData/" + fromId + "?projectName=" + from, null);
        assertEquals(200, workbook.statusCode(), new String(workbook.body(), StandardCharsets.UTF_8));
        String to = unique("Xls"), toId = unique("proj_"), other = unique("goal_");
        importProject(login, to + ".zip", projectZip(toId, to, other, "Other goal"));
        // The target project is named by its full in-space id, sent as JSON in the encoded data
        // query parameter.
        String data = new JSONObject().put("projectId", in(toId, collab, to)).toString();
        assertEquals(200, upload(login, PROJECTS + "/importExcelData?data=" + enc(data), "data.xlsx", workbook.body()).statusCode());
        // Both goals end up in the target space under ids rebuilt for it, so the import added the
        // exported objective next to the one already there.
        assertEquals(Map.of(in(goal, collab, to), "Goal", in(other, collab, to), "Other goal"), nodes(login, collab, to, "{" + C + "}Objective"));
    }

    @Test
    void answersTheDomainPackagesAndRangesOfAProjectAndUpdatesIt() throws Exception {
        String name = unique("Dom"), id = unique("proj_"), full = in(id, collab, name);
        importProject(login, name + ".zip", projectZip(id, name, unique("goal_"), "Goal"));
        JSONObject domain = new JSONObject(as(login, "GET", PROJECTS + "/findEffectiveDomainByProjectId?projectId=" + full, null).body());
        assertEquals("Collaborative", domain.getString("name"));
        // the imported package extends the domain's package of that name: its concept comes with the metric
        JSONObject objectives = null;
        // The loop keeps the last package named "objectives"; if there is none, objectives stays
        // null.
        for (Object p : domain.getJSONArray("effectivePackage")) {
            objectives = "objectives".equals(((JSONObject) p).getString("name")) ? (JSONObject) p : objectives;
        }
        assertTrue(objectives.getJSONObject("effectiveMetaModelOfPackage").getJSONObject("effectiveMetaModel").getJSONArray("effectiveConcept").toList().stream()
                .anyMatch(c -> ("{" + C + "}Objective").equals(((Map<?, ?>) c).get("type")) && c.toString().contains("level")), objectives.toString());
        // Here the lookup uses the short id with category "Objectives", and expects the package
        // that has the lowercase name from the archive.
        JSONObject pack = new JSONObject(as(login, "GET", PROJECTS + "/findEffectivePackageByNameByProjectId?projectId=" + id + "&category=Objectives", null).body());
        assertEquals(C + "/objectives", pack.getString("targetNamespace"));
        assertTrue(new JSONObject(as(login, "GET", PROJECTS + "/containsRangeOnMetricsOrIndicators/" + id + "?qid=" + full, null).body()).getBoolean("hasRanges"));
        // an objective without ranges in another project
        String plain = unique("Dom"), plainId = unique("proj_");
        // This objective's level is the plain value "3", with no ranges object, and its id is the
        // literal "g".
        importProject(login, plain + ".zip", archive(plainId, plain, xmlNode("g", C, "Objective", "name", "G", "level", "3")));
        String plainFull = in(plainId, collab, plain);
        assertFalse(new JSONObject(as(login, "GET", PROJECTS + "/containsRangeOnMetricsOrIndicators/" + plainId + "?qid=" + plainFull, null).body()).getBoolean("hasRanges"));

        // The update repeats name and domains with the full id and adds a description, which the
        // final GET expects to read back.
        JSONObject update = SystemResourceTest.node(full, SYSTEM_NS + "Project", "name", name, "domains", "{\"collaborative\":{\"checked\":true}}", "description", "updated");
        // getting the project makes it the current one again, the one the update is for
        as(login, "GET", PROJECTS + "/projects/" + id + "?qid=" + full, null);
        assertEquals(200, as(login, "PUT", PROJECTS + "/projects", update.toString()).statusCode());
        assertEquals("updated", prop(new JSONObject(as(login, "GET", PROJECTS + "/projects/" + id + "?qid=" + full, null).body()), "description"));
    }

    @Test
    void exportsTheMetaModelAndInstancesOfAProjectAsOwlTurtleAndJsonLd() throws Exception {
        String name = unique("Sem"), id = unique("proj_"), goal = unique("goal_");
        importProject(login, name + ".zip", projectZip(id, name, goal, "Goal"));
        // The semantic export takes the short project id; zipName is the file name the server is
        // expected to offer.
        String request = new JSONObject().put("projectId", id).put("zipName", "semantic.zip").toString();
        // Each pair gives the endpoint suffix and the file extension, e.g. "Turtle" is exported by
        // exportToTurtle into ttl/...ttl entries.
        for (String[] format : new String[][] { { "OWL", "owl" }, { "Turtle", "ttl" }, { "JsonLd", "jsonld" } }) {
            HttpResponse<byte[]> r = bytes(login, "POST", RIOGA + "/semantic/exportTo" + format[0], request);
            assertEquals(200, r.statusCode(), format[0]);
            assertEquals("attachment; filename=semantic.zip", r.headers().firstValue("Content-Disposition").orElse(null));
            Map<String, String> entries = unzip(r.body());
            String x = format[1];
            // The expected order is simply the sorted order that unzip's TreeMap produces.
            assertEquals(List.of(x + "/effectiveMetaModel_concepts." + x, x + "/model_instances." + x, "xml/effectiveMetaModel_concepts.xml", "xml/model_instances.xml"),
                    new ArrayList<>(entries.keySet()));
            assertTrue(entries.get(x + "/effectiveMetaModel_concepts." + x).contains(C + "#Objective"), entries.toString());
            assertTrue(entries.get(x + "/model_instances." + x).contains(in(goal, collab, name)), entries.toString());
            assertTrue(entries.get("xml/model_instances.xml").contains("<value>Goal</value>"), entries.toString());
        }
        // For an unknown project, the answer is a 404 whose body is plain text, not a JSON object
        // with a message.
        HttpResponse<String> unknown = as(login, "POST", RIOGA + "/semantic/exportToOWL", new JSONObject().put("projectId", "p_c__Nowhere_k__None").put("zipName", "z.zip").toString());
        assertEquals(404, unknown.statusCode());
        assertEquals("Domain not found", unknown.body());
    }

    @Test
    void refusesUnknownProjectsAndPackagesADuplicateAndAnUnsafeArchive() throws Exception {
        String name = unique("Dup"), id = unique("proj_");
        byte[] archive = projectZip(id, name, unique("goal_"), "Goal");
        importProject(login, name + ".zip", archive);
        // An unknown category gives a 500 whose JSON message is checked next.
        HttpResponse<String> pack = as(login, "GET", PROJECTS + "/findEffectivePackageByNameByProjectId?projectId=" + id + "&category=nothing", null);
        assertEquals(500, pack.statusCode());
        assertEquals("Impossible to find effectiveMetaModel", new JSONObject(pack.body()).getString("message"));
        String unknown = in(unique("nope_"), collab, name);
        HttpResponse<String> export = as(login, "POST", PROJECTS + "/exportProject", new JSONObject().put("projectId", unknown).put("projectName", name).toString());
        assertEquals(500, export.statusCode());
        assertEquals("Impossible to find project with this id: " + unknown, new JSONObject(export.body()).getString("message"));
        // Deleting an unknown project still answers with the empty JSON object.
        assertEquals("{}", as(login, "DELETE", PROJECTS + "/projects/x?qid=" + unknown, null).body());

        // Uploading the same archive again under the same file name targets a space that already
        // exists, so it is refused.
        HttpResponse<String> twice = upload(login, PROJECTS + "/importProject", name + ".zip", archive);
        assertEquals(500, twice.statusCode());
        assertEquals("A project with the same name '" + name + "' already exist !!!", new JSONObject(twice.body()).getString("message"));
        // The entry name starts with "../", so its target lies outside the extraction directory
        // and the import is refused.
        HttpResponse<String> unsafe = upload(login, PROJECTS + "/importProject", unique("Bad") + ".zip", zip("../escape.xml", "<x/>"));
        assertEquals(500, unsafe.statusCode());
        assertEquals("Zip entry outside of target directory: ../escape.xml", new JSONObject(unsafe.body()).getString("message"));
        // send with a null login adds no Authorization header, so the request is refused with 401.
        assertEquals(401, RunningApplication.send("GET", PROJECTS + "/findProjectsByUserAndCollaboration/x", null, null, null, null).statusCode());
    }

    @Test
    void createsAProjectOfTheCollaborativeDomainAndRefusesAnUnknownDomain() throws Exception {
        // A fresh user has only the collaboration from registration, so the project list is
        // expected to hold exactly the one created.
        String user = unique("new"), space = unique("New"), collaboration = prop(register(user), "currentCollaborationName");
        JSONObject node = SystemResourceTest.node(null, SYSTEM_NS + "Project", "name", space, "domains", "{\"collaborative\":{\"checked\":true}}");
        HttpResponse<String> created = as(user, "POST", PROJECTS + "/projects", node.toString());
        assertEquals(200, created.statusCode(), created.body());
        String id = new JSONObject(created.body()).getString("id");
        assertEquals(List.of(id), ids(as(user, "GET", PROJECTS + "/findProjectsByUserAndCollaboration/x?qCollaborationName=" + enc(collaboration), null).body()));
        // another of that name in the collaboration is refused from within another project's space
        JSONObject other = SystemResourceTest.node(null, SYSTEM_NS + "Project", "name", space + "B", "domains", "{\"collaborative\":{\"checked\":true}}");
        // Creating a second project first means the repeated request is sent after that other
        // project was created.
        assertEquals(200, as(user, "POST", PROJECTS + "/projects", other.toString()).statusCode());
        HttpResponse<String> twice = as(user, "POST", PROJECTS + "/projects", node.toString());
        assertEquals("A project with the same name '" + space + "' already exist !!!", new JSONObject(twice.body()).getString("message"));
        // The refused duplicate left the first project under its original name.
        assertEquals(space, prop(new JSONObject(as(user, "GET", PROJECTS + "/projects/x?qid=" + id, null).body()), "name"));
        JSONObject domain = new JSONObject(as(user, "GET", PROJECTS + "/findEffectiveDomainByProjectId?projectId=" + id, null).body());
        assertEquals("Collaborative", domain.getString("name"));
        Map<String, List<String>> concepts = new TreeMap<>();
        domain.getJSONArray("effectivePackage").forEach(p -> {
            List<String> types = new ArrayList<>();
            ((JSONObject) p).getJSONObject("effectiveMetaModelOfPackage").getJSONObject("effectiveMetaModel").getJSONArray("effectiveConcept")
                    .forEach(c -> types.add(((JSONObject) c).getString("type")));
            concepts.put(((JSONObject) p).getString("name"), types);
        });
        // The TreeMap sorts the package names, so all three are checked in alphabetical order.
        assertEquals(List.of("context_partners", "objectives", "process"), new ArrayList<>(concepts.keySet()));
        assertTrue(concepts.get("objectives").contains("{" + C + "}Objective") && concepts.get("process").contains("{" + C + "}Task")
                && concepts.get("context_partners").contains("{" + C + "}Person"), concepts.toString());

        HttpResponse<String> unknown = as(user, "POST", PROJECTS + "/projects",
                SystemResourceTest.node(null, SYSTEM_NS + "Project", "name", unique("Odd"), "domains", "{\"nowhere\":{\"checked\":true}}").toString());
        assertEquals(500, unknown.statusCode());
        assertEquals("Unknown domain: no definition given", new JSONObject(unknown.body()).getString("message"));
    }
}
