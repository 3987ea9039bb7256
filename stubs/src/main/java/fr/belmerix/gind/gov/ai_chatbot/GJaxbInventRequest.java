/* Stand-in for the AI chatbot service's common invent request part: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.util.ArrayList;
import java.util.List;

public class GJaxbInventRequest extends GJaxbChatbotRequest {

    protected String description;

    protected Integer number;

    protected GJaxbGenericModel genericModel;

    protected List<GJaxbProperty> property;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public GJaxbGenericModel getGenericModel() {
        return genericModel;
    }

    public void setGenericModel(GJaxbGenericModel genericModel) {
        this.genericModel = genericModel;
    }

    public List<GJaxbProperty> getProperty() {
        if (property == null) {
            property = new ArrayList<GJaxbProperty>();
        }
        return property;
    }
}
