/* Stand-in for the low-level interpretation manager (one per JVM): no partial interpretor and no fixpoint computation runs here. */
package fr.belmerix.gind.ll;

public class LLManager {

    private static final LLManager INSTANCE = new LLManager();

    public static LLManager getInstance() {
        return INSTANCE;
    }

    /** No partial interpretor is ever registered with this stand-in, so there is nothing to analyse for the space. */
    public void analyzePartialInterpretors(String collaborationName, String knowledgeSpaceName) {
    }

    /** No fixpoint computation runs, so the space is idle at once. */
    public boolean awaitFixpointsIdle(String collaborationName, String knowledgeSpaceName, long timeoutMillis) {
        return true;
    }

    /** Nothing to pause: no fixpoint computation runs. */
    public void pauseFixpoints(String collaborationName, String knowledgeSpaceName) {
    }

    public void resumeFixpoints(String collaborationName, String knowledgeSpaceName) {
    }
}
