/* Stand-in for the registry of distance/time matrices: one per space, the space being the user's current collaboration and knowledge space. */
package fr.belmerix.gind.commons.gis;

import fr.belmerix.gind.distance.data.GJaxbDistanceTimeMatrix;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalDistanceTimeMatrices {

    private static final Map<String, DistanceTimeMatrixManager> MATRICES = new ConcurrentHashMap<String, DistanceTimeMatrixManager>();

    private static String space(String c, String k) {
        return c + "/" + k;
    }

    private static String space(GJaxbNode user) {
        String c = null;
        String k = null;
        for (GJaxbProperty p : user.getProperty()) {
            if ("currentCollaborationName".equals(p.getName())) {
                c = p.getValue();
            } else if ("currentKnowledgeSpaceName".equals(p.getName())) {
                k = p.getValue();
            }
        }
        return space(c, k);
    }

    /** An empty matrix for the user's space, unless it already has one. */
    public static DistanceTimeMatrixManager create(GJaxbNode user) {
        return MATRICES.computeIfAbsent(space(user), s -> new DistanceTimeMatrixManager(new GJaxbDistanceTimeMatrix()));
    }

    public static void set(GJaxbNode user, GJaxbDistanceTimeMatrix matrix) {
        MATRICES.put(space(user), new DistanceTimeMatrixManager(matrix));
    }

    public static DistanceTimeMatrixManager get(String collaborationName, String knowledgeSpaceName) {
        return MATRICES.get(space(collaborationName, knowledgeSpaceName));
    }
}
