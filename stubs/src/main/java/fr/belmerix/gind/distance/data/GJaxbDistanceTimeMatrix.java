/* Stand-in for a cached distance/time matrix (read from and written to XML): its elements are kept as they are in `any`. */
package fr.belmerix.gind.distance.data;

import java.util.List;

public class GJaxbDistanceTimeMatrix {

    protected List<Object> any;
}
