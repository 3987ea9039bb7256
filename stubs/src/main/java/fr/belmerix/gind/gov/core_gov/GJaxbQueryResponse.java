/* Stand-in for the core governance service's query response: all rows in one model, and one model per row: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.core_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;

import java.util.ArrayList;
import java.util.List;

public class GJaxbQueryResponse {

    protected GJaxbQueryResponse.Single single;

    protected GJaxbQueryResponse.Multiple multiple;

    public GJaxbQueryResponse.Single getSingle() {
        return single;
    }

    public void setSingle(GJaxbQueryResponse.Single single) {
        this.single = single;
    }

    public GJaxbQueryResponse.Multiple getMultiple() {
        return multiple;
    }

    public void setMultiple(GJaxbQueryResponse.Multiple multiple) {
        this.multiple = multiple;
    }

    public static class Single {

        protected GJaxbGenericModel genericModel;

        public GJaxbGenericModel getGenericModel() {
            return genericModel;
        }

        public void setGenericModel(GJaxbGenericModel genericModel) {
            this.genericModel = genericModel;
        }
    }

    public static class Multiple {

        protected List<GJaxbGenericModel> genericModel;

        public List<GJaxbGenericModel> getGenericModel() {
            if (genericModel == null) {
                genericModel = new ArrayList<GJaxbGenericModel>();
            }
            return genericModel;
        }
    }
}
