/* Stand-in for the low-level interpretation manager (one per JVM). */
package fr.belmerix.gind.ll;

public class LLManager {

    private static final LLManager INSTANCE = new LLManager();

    public static LLManager getInstance() {
        return INSTANCE;
    }

    /** No partial interpretor is ever registered with this stand-in, so there is nothing to analyse for the space. */
    public void analyzePartialInterpretors(String collaborationName, String knowledgeSpaceName) {
    }
}
