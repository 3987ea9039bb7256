/* Stand-in for the models governance service's synchronization request (REST body): a plain JAXB-style bean. */
package fr.belmerix.gind.gov.models_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.sharedOptions.GJaxbSpaceRequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class GJaxbSynchronizeRequest extends GJaxbSpaceRequest {

    protected String jsonModel;

    protected boolean publish;

    protected boolean extract;

    protected QName effectivePackage;

    protected String domain;

    protected List<GJaxbStatusType> extractionStatus;

    protected GJaxbOptionalParameters optionalParameters;

    protected List<String> label;

    public String getJsonModel() {
        return jsonModel;
    }

    public void setJsonModel(String jsonModel) {
        this.jsonModel = jsonModel;
    }

    public boolean isPublish() {
        return publish;
    }

    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    public boolean isExtract() {
        return extract;
    }

    public void setExtract(boolean extract) {
        this.extract = extract;
    }

    public QName getEffectivePackage() {
        return effectivePackage;
    }

    public void setEffectivePackage(QName effectivePackage) {
        this.effectivePackage = effectivePackage;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public List<GJaxbStatusType> getExtractionStatus() {
        if (extractionStatus == null) {
            extractionStatus = new ArrayList<GJaxbStatusType>();
        }
        return extractionStatus;
    }

    public GJaxbOptionalParameters getOptionalParameters() {
        return optionalParameters;
    }

    public void setOptionalParameters(GJaxbOptionalParameters optionalParameters) {
        this.optionalParameters = optionalParameters;
    }

    public List<String> getLabel() {
        if (label == null) {
            label = new ArrayList<String>();
        }
        return label;
    }
}
