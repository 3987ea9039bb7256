/* Stand-in for the distance/time matrix manager of a space: it holds the cached matrix it was given. */
package fr.belmerix.gind.commons.gis;

import fr.belmerix.gind.distance.data.GJaxbDistanceTimeMatrix;

public class DistanceTimeMatrixManager {

    private final GJaxbDistanceTimeMatrix cachedMatrix;

    public DistanceTimeMatrixManager(GJaxbDistanceTimeMatrix cachedMatrix) {
        this.cachedMatrix = cachedMatrix;
    }

    public GJaxbDistanceTimeMatrix getCachedMatrix() {
        return cachedMatrix;
    }
}
