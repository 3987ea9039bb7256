/* Stand-in for the process generators list: a plain JAXB-style bean. */
package fr.belmerix.gind.processgeneratorinstance;

import java.util.ArrayList;
import java.util.List;

public class GJaxbProcessGeneratorInstances {

    protected List<GJaxbProcessGeneratorInstance> processGeneratorInstance;

    public List<GJaxbProcessGeneratorInstance> getProcessGeneratorInstance() {
        if (processGeneratorInstance == null) {
            processGeneratorInstance = new ArrayList<GJaxbProcessGeneratorInstance>();
        }
        return processGeneratorInstance;
    }
}
