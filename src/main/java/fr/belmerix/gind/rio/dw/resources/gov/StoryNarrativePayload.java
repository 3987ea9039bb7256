/*
 * Builds a reduced, alias-based JSON input for a story generator from a request node, then maps
 * the generator's reply back to real ids. The constructor copies selected fields and replaces
 * every actuality and message id with a sequential alias such as event-1 or message-1. It records
 * each alias and its real id in two maps, and rewrites an optional source story with the same
 * aliases. Later, restoreIds uses those maps to put real ids back, and
 * containsUntranslatedEnglishLabel checks French output for English event names left as they were.
 * The maps belong to one request, so the reply must be restored by the instance that built its
 * input.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class StoryNarrativePayload {

    /**
     * Guidance is trimmed and then cut to this many characters, so a 1500-character guidance keeps
     * its first 1000.
     */
    public static final int MAX_GUIDANCE_LENGTH = 1000;

    /**
     * Built once in the constructor and returned by input() without copying, so changes made
     * through that reference also affect isTranslation and the label check.
     */
    private final ObjectNode input;
    // alias -> real id
    private final Map<String, String> actualityIds = new LinkedHashMap<>();
    /**
     * Same alias-to-real-id mapping for messages. Insertion order matters: when a real id appears
     * under several aliases, the reverse lookup for the source story keeps the first alias.
     */
    private final Map<String, String> messageIds = new LinkedHashMap<>();

    public StoryNarrativePayload(JsonNode source) {
        input = JsonNodeFactory.instance.objectNode();
        // Only these top-level fields are copied, each as a deep copy so the payload shares no
        // nodes with the source; absent fields are left out.
        for (String field : new String[] { "language", "startDateTime", "endDateTime", "intensity" }) {
            if (source.has(field))
                input.set(field, source.get(field).deepCopy());
        }
        String guidance = source.path("guidance").asText("").trim();
        if (!guidance.isEmpty())
            input.put("guidance", guidance.substring(0, Math.min(guidance.length(), MAX_GUIDANCE_LENGTH)));
        // groups is always written, and stays empty when the source has none.
        ArrayNode groups = input.putArray("groups");
        for (JsonNode original : source.path("groups")) {
            ObjectNode group = groups.addObject();
            group.put("id", original.path("id").asText());
            if (original.has("date"))
                group.set("date", original.get("date").deepCopy());
            ArrayNode events = group.putArray("actualities");
            for (JsonNode actuality : original.path("actualities")) {
                // The count runs across all groups, so the third actuality overall is event-3
                // whatever its group. Each alias key is new, so a repeated real id gets a second
                // alias rather than overwriting the first.
                String alias = "event-" + (actualityIds.size() + 1);
                actualityIds.put(alias, actuality.path("id").asText());
                ObjectNode event = events.addObject();
                event.put("id", alias);
                // These fields are copied when present even if null, unlike message fields below,
                // which skip nulls.
                for (String field : new String[] { "name", "target", "activation", "photos", "description" }) {
                    if (actuality.has(field))
                        event.set(field, actuality.get(field).deepCopy());
                }
            }
            // messages is written only for a non-empty array, while actualities is always written.
            if (original.path("messages").isArray() && !original.path("messages").isEmpty()) {
                ArrayNode messages = group.putArray("messages");
                for (JsonNode message : original.path("messages")) {
                    String alias = "message-" + (messageIds.size() + 1);
                    messageIds.put(alias, message.path("id").asText());
                    ObjectNode item = messages.addObject();
                    item.put("id", alias);
                    for (String field : new String[] { "channel", "author", "text", "pictures" }) {
                        if (message.hasNonNull(field))
                            item.set(field, message.get(field).deepCopy());
                    }
                }
            }
        }
        JsonNode original = source.path("translationOf").path("paragraphs");
        if (original.isArray() && !original.isEmpty()) {
            Map<String, String> actualityAliases = new LinkedHashMap<>();
            Map<String, String> messageAliases = new LinkedHashMap<>();
            // Inverts the maps so that real ids in the source story become aliases. With ids A, B,
            // A the aliases event-1, event-2 and event-3 invert to A to event-1 and B to event-2.
            actualityIds.forEach((alias, id) -> actualityAliases.putIfAbsent(id, alias));
            messageIds.forEach((alias, id) -> messageAliases.putIfAbsent(id, alias));
            ArrayNode paragraphs = input.putObject("sourceStory").putArray("paragraphs");
            for (JsonNode from : original) {
                ObjectNode paragraph = paragraphs.addObject();
                paragraph.put("groupId", from.path("groupId").asText());
                if (from.has("date"))
                    paragraph.set("date", from.get("date").deepCopy());
                ArrayNode segments = paragraph.putArray("segments");
                for (JsonNode segmentFrom : from.path("segments")) {
                    ObjectNode segment = segments.addObject();
                    segment.put("text", segmentFrom.path("text").asText());
                    // A missing id reads as an empty string; an id with no alias leaves the
                    // segment without actualityId, keeping only its text.
                    String actuality = actualityAliases.get(segmentFrom.path("actualityId").asText());
                    if (actuality != null)
                        segment.put("actualityId", actuality);
                    String message = messageAliases.get(segmentFrom.path("messageId").asText());
                    if (message != null)
                        segment.put("messageId", message);
                }
            }
        }
    }

    /**
     * True only when the source had a non-empty translationOf.paragraphs array.
     */
    public boolean isTranslation() {
        return input.has("sourceStory");
    }

    public JsonNode input() {
        return input;
    }

    /**
     * Exact, case-sensitive match: FR selects the French instruction, and any other value, null
     * included, gets the English-only one.
     */
    public static String languageGuidance(String language) {
        if ("FR".equals(language))
            return "Write ALL prose, actuality phrases and messages in natural French. Translate the complete event " +
                    "phrase into French, including colored segments. For example, \"Alert detected at Iomega\" becomes " +
                    "\"une alerte est d\u00e9tect\u00e9e \u00e0 Iomega\".";
        return "Write ALL prose, actuality phrases and messages in English only. Never write French or " +
                "any other language.";
    }

    /**
     * Returns true only when the requested language is FR and the reply's prose contains, word for
     * word, a multi-word actuality name holding one of the listed English keywords. Segment texts
     * are joined with no separator, lowercased and whitespace-collapsed before the search. For
     * example, the name Alert detected at Iomega becomes alert detected at iomega, matches alert,
     * contains a space, and triggers if that phrase appears in the prose.
     */
    public boolean containsUntranslatedEnglishLabel(JsonNode response) {
        if (!"FR".equals(input.path("language").asText()))
            return false;
        StringBuilder prose = new StringBuilder();
        for (JsonNode paragraph : response.path("paragraphs")) {
            for (JsonNode segment : paragraph.path("segments"))
                prose.append(segment.path("text").asText());
        }
        String text = prose.toString().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        for (JsonNode group : input.path("groups")) {
            for (JsonNode event : group.path("actualities")) {
                String label = event.path("name").asText().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
                // The space test skips single-word names, so a name of just Fire never triggers.
                if (label.matches(".*\\b(detected|equipment|signal|presence|analyze|check|fire|injured|leak|intrusion|alert)\\b.*") &&
                        label.contains(" ") && text.contains(label))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns a deep copy of the reply with aliases replaced by real ids, leaving the argument
     * unchanged. Any non-empty alias that neither map knows throws IllegalArgumentException, so no
     * partly restored result is returned.
     */
    public JsonNode restoreIds(JsonNode response) {
        JsonNode restored = response.deepCopy();
        for (JsonNode paragraph : restored.path("paragraphs")) {
            for (JsonNode segment : paragraph.path("segments")) {
                // Null or empty ids are left as they are.
                if (segment.hasNonNull("actualityId") && !segment.path("actualityId").asText().isEmpty()) {
                    String alias = segment.path("actualityId").asText();
                    String id = actualityIds.get(alias);
                    // a message alias placed in actualityId is moved to messageId and resolved below
                    if (id == null && messageIds.containsKey(alias)) {
                        ((ObjectNode) segment).remove("actualityId");
                        ((ObjectNode) segment).put("messageId", alias);
                    } else {
                        if (id == null)
                            throw new IllegalArgumentException("The story generator returned an unknown actuality.");
                        ((ObjectNode) segment).put("actualityId", id);
                    }
                }
                // Runs after the actuality step, so an alias moved there is resolved here; if the
                // segment already had a messageId, the moved alias has replaced it.
                if (segment.hasNonNull("messageId") && !segment.path("messageId").asText().isEmpty()) {
                    String id = messageIds.get(segment.path("messageId").asText());
                    if (id == null)
                        throw new IllegalArgumentException("The story generator returned an unknown message.");
                    ((ObjectNode) segment).put("messageId", id);
                }
            }
            // Each paragraph-level message entry must carry a known alias: a missing messageId
            // reads as empty, matches no alias and throws.
            for (JsonNode message : paragraph.path("messages")) {
                String id = messageIds.get(message.path("messageId").asText());
                if (id == null)
                    throw new IllegalArgumentException("The story generator returned an unknown message.");
                ((ObjectNode) message).put("messageId", id);
            }
        }
        return restored;
    }
}
