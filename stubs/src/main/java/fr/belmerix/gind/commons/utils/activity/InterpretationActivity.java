/* Stand-in for the platform's interpretation activity tracker: no model interpretation runs in the background here (the stand-in
   interpretation engines answer each call before returning), so every space is quiet. */
package fr.belmerix.gind.commons.utils.activity;

public class InterpretationActivity {

    public static boolean awaitQuiet(String collaborationName, String knowledgeSpaceName, long quietMillis, long timeoutMillis) {
        return true;
    }

    public static boolean isQuiet(String collaborationName, String knowledgeSpaceName, long quietMillis) {
        return true;
    }
}
