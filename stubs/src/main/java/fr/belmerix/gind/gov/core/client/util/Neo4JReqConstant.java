/* Stand-in for the Cypher label helper: a type QName as a backquoted label, placed right after ':'. */
package fr.belmerix.gind.gov.core.client.util;

public class Neo4JReqConstant {

    private static String label(String namespace, String localPart) {
        return "`{http://fr.belmerix.gind/" + namespace + "}" + localPart + "`";
    }

    public static String collab(String localPart) {
        return label("collaborative-model", localPart);
    }

    public static String system(String localPart) {
        return label("system", localPart);
    }

    public static String uml(String localPart) {
        return label("uml-model", localPart);
    }

    // projects are the system's Project nodes (the same label as system("Project")).
    public static String project(String localPart) {
        return system(localPart);
    }
}
