/* Stand-in for a local LLM container's configuration: the JSON object it was given. */
package fr.belmerix.gind.gov.ai.chatbot.service.builder.model.ollama;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OllamaContainerConfig {

    private final JSONObject json;

    private OllamaContainerConfig(JSONObject json) {
        this.json = json;
    }

    public static List<OllamaContainerConfig> parse(JSONArray array) {
        List<OllamaContainerConfig> res = new ArrayList<OllamaContainerConfig>();
        for (int i = 0; i < array.length(); i++) {
            res.add(new OllamaContainerConfig(array.getJSONObject(i)));
        }
        return res;
    }
}
