/*
 * Catalogues the environment variables the application reads as one fixed list of records. Each
 * record holds a variable's name, display category, purpose text and optional flag. Whether a
 * variable is set is not stored: each record checks the process environment when asked, so
 * describe() reports the environment at the moment of the call. describe() turns the whole list
 * into one ordered map per variable, in list order.
 */
package fr.belmerix.gind.generic.application;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The environment variables rio reads, each with its category, what it is for,
 * whether it is optional and whether it is currently set.
 */
public final class RioEnvironmentVariables {

    /**
     * These labels are the exact strings written under the "category" key, so entries are grouped
     * only by sharing the same constant.
     */
    public static final String CATEGORY_AI = "AI providers";
    public static final String CATEGORY_MAPS = "Maps and geolocation";
    public static final String CATEGORY_MEDIA = "Media and news";
    public static final String CATEGORY_SOCIAL = "Social media sensors";
    public static final String CATEGORY_IOT = "IoT";
    public static final String CATEGORY_TOOLS = "Tools";

    /**
     * An immutable description of one variable; only isSet() touches the process environment.
     */
    public record EnvVariable(String name, String category, String description, boolean optional) {
        public boolean isSet() {
            String value = System.getenv(name);
            // A blank value counts as unset, so a variable exported as "" or "  " reports false
            // just like an absent one.
            return value != null && !value.isBlank();
        }

        public Map<String, Object> toMap() {
            // LinkedHashMap keeps insertion order, so consumers see the keys as name, category,
            // description, optional, set.
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("name", name);
            map.put("category", category);
            map.put("description", description);
            map.put("optional", optional);
            // Evaluated on every toMap() call rather than cached, so a change in the environment
            // shows up in the next describe().
            map.put("set", isSet());
            return map;
        }
    }

    /**
     * List.of makes the list unmodifiable; its order is the order describe() returns. Of its 16
     * entries only INTERNAL_OVERPASS_API is flagged optional.
     */
    public static final List<EnvVariable> ALL = List.of(

            new EnvVariable("OPENAI_CHATGPT_API_KEY", CATEGORY_AI,
                    "OpenAI API key: provider OPENAI (chat, image analysis and creation, r-iomega audio)", false),
            new EnvVariable("GEMINI_API_KEY", CATEGORY_AI,
                    "Google AI Studio API key: provider GOOGLE (Gemini)", false),
            new EnvVariable("MISTRAL_API_KEY", CATEGORY_AI,
                    "Mistral API key: provider MISTRAL", false),
            new EnvVariable("ALBERT_API_KEY", CATEGORY_AI,
                    "Albert API key (Etalab): provider ALBERT, models listed at runtime from /v1/models", false),

            new EnvVariable("GOOGLE_API_KEY", CATEGORY_MAPS,
                    "Google API key: distance/time matrix, geocoding (r-iomega assistant, else Nominatim) and photos of the AI assistant, map views",
                    false),
            new EnvVariable("MAPTILER_KEY", CATEGORY_MAPS,
                    "MapTiler key: map tiles of the GIS views", false),
            new EnvVariable("HERE_API_KEY", CATEGORY_MAPS,
                    "HERE API key: map services", false),
            new EnvVariable("INTERNAL_OVERPASS_API", CATEGORY_MAPS,
                    "URL of an internal Overpass API (OpenStreetMap networks and site elements), default public overpass-api.de", true),

            new EnvVariable("UNSPLASH_ACCESS_KEY", CATEGORY_MEDIA,
                    "Unsplash key: pictures found for the AI Creator", false),
            new EnvVariable("GNEWS_API_KEY", CATEGORY_MEDIA,
                    "GNews key: news tool of the r-iomega assistant", false),
            new EnvVariable("FULLCALENDAR_LICENSE_KEY", CATEGORY_MEDIA,
                    "FullCalendar premium license of the calendar views (default: the AGPL open source key)", false),

            new EnvVariable("RIO_MEDIA_LOGIN", CATEGORY_SOCIAL,
                    "Login of the external media storage (nexus) holding the message pictures and videos", false),
            new EnvVariable("RIO_MEDIA_PWD", CATEGORY_SOCIAL,
                    "Password of the external media storage (nexus) holding the message pictures and videos", false),

            new EnvVariable("PHILIPS_HUE_APPLICATION_KEY", CATEGORY_IOT,
                    "Philips Hue bridge application key: contact sensors and light control in r-iota", false),

            new EnvVariable("BLENDER_HOME", CATEGORY_TOOLS,
                    "Blender installation folder: 3D models of persons and sites", false),
            new EnvVariable("MONGO_ADMIN_TOOLS", CATEGORY_TOOLS,
                    "MongoDB database tools folder (mongodump): database dumps", false)
    );

    /**
     * Static holder only; no instances are created.
     */
    private RioEnvironmentVariables() {
    }

    public static List<Map<String, Object>> describe() {
        // Builds fresh maps on each call, and toList() returns an unmodifiable list.
        return ALL.stream().map(EnvVariable::toMap).toList();
    }
}
