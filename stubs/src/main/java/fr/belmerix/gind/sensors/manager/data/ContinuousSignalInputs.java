/* Stand-in for the sensor manager's requests that carry continuous signals. */
package fr.belmerix.gind.sensors.manager.data;

import java.util.ArrayList;
import java.util.List;

public class ContinuousSignalInputs {

    protected List<GJaxbContinuousSignalInput> continuousSignalInput;

    public List<GJaxbContinuousSignalInput> getContinuousSignalInput() {
        if (continuousSignalInput == null) {
            continuousSignalInput = new ArrayList<GJaxbContinuousSignalInput>();
        }
        return continuousSignalInput;
    }
}
