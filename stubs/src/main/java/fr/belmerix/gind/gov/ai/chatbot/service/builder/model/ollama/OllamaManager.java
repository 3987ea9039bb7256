/* Stand-in for the local LLM container host (not rebuilt): keeps the configurations and a started flag. */
package fr.belmerix.gind.gov.ai.chatbot.service.builder.model.ollama;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OllamaManager {

    private static final OllamaManager INSTANCE = new OllamaManager();

    private final List<OllamaContainerConfig> containers = new CopyOnWriteArrayList<OllamaContainerConfig>();

    private volatile boolean started = false;

    public static OllamaManager getInstance() {
        return INSTANCE;
    }

    public void addContainers(List<OllamaContainerConfig> configs) {
        containers.addAll(configs);
    }

    public void startEmbeddedContainer() {
        started = !containers.isEmpty();
    }

    public void stopEmbeddedContainer() {
        started = false;
    }
}
