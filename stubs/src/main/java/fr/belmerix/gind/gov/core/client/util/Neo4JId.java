/* Stand-in for the graph id helper: ids of nodes in a knowledge space are "<id>_c__<collaboration>_k__<space>". */
package fr.belmerix.gind.gov.core.client.util;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;

public class Neo4JId {

    private static final String C = "_c__";

    private static final String K = "_k__";

    public static String createIdUsingCollaboration(String id, String collaborationName, String knowledgeSpaceName) {
        return cleanId(id) + C + friendly(collaborationName) + K + friendly(knowledgeSpaceName);
    }

    private static String friendly(String name) {
        return name == null ? "" : RegExpHelper.toRegexFriendlyName(name);
    }

    public static String cleanId(String id) {
        int i = id == null ? -1 : id.indexOf(C);
        return i < 0 ? id : id.substring(0, i);
    }

    public static String getCollaborationInId(String id) {
        int i = id == null ? -1 : id.indexOf(C);
        if (i < 0) {
            return null;
        }
        int j = id.indexOf(K, i + C.length());
        return j < 0 ? id.substring(i + C.length()) : id.substring(i + C.length(), j);
    }

    public static String getKnowledgeSpaceInId(String id) {
        int i = id == null ? -1 : id.indexOf(C);
        int j = i < 0 ? -1 : id.indexOf(K, i + C.length());
        return j < 0 ? null : id.substring(j + K.length());
    }
}
