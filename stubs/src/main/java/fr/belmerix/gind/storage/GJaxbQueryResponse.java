/* Stand-in for the storage service query answer (elements whose text is a JSON document): a plain JAXB-style bean. */
package fr.belmerix.gind.storage;

import java.util.ArrayList;
import java.util.List;

public class GJaxbQueryResponse {

    protected List<Object> any;

    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return any;
    }
}
