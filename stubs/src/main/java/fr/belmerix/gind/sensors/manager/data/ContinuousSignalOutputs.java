/* Stand-in for the sensor manager's requests and responses that carry continuous signal states. */
package fr.belmerix.gind.sensors.manager.data;

import java.util.ArrayList;
import java.util.List;

public class ContinuousSignalOutputs {

    protected List<GJaxbContinuousSignalOutput> continuousSignalOutput;

    public List<GJaxbContinuousSignalOutput> getContinuousSignalOutput() {
        if (continuousSignalOutput == null) {
            continuousSignalOutput = new ArrayList<GJaxbContinuousSignalOutput>();
        }
        return continuousSignalOutput;
    }
}
