/* Stand-in for the campaign manager's process input request: a plain JAXB-style bean. */
package fr.belmerix.gind.campaign.manager.data.model;

import fr.belmerix.gind.modeler.genericmodel.GJaxbPropertyWMM;

import java.util.ArrayList;
import java.util.List;

public class GJaxbInputRequest {

    protected List<InputData> inputData;

    public List<InputData> getInputData() {
        if (inputData == null) {
            inputData = new ArrayList<InputData>();
        }
        return inputData;
    }

    public static class InputData {

        protected List<Data> data;

        public List<Data> getData() {
            if (data == null) {
                data = new ArrayList<Data>();
            }
            return data;
        }

        public static class Data {

            protected List<GJaxbPropertyWMM> propertyWMM;

            public List<GJaxbPropertyWMM> getPropertyWMM() {
                if (propertyWMM == null) {
                    propertyWMM = new ArrayList<GJaxbPropertyWMM>();
                }
                return propertyWMM;
            }
        }
    }
}
