/*
 * Describes a model supplied inline as a JSON string, together with its effective metamodel,
 * status, category, labels and synchronization parameters. Its only behaviour is storing and
 * returning these values through getters and setters. The object fields start null, while the
 * publish and extract flags start true when the object is constructed.
 */
package fr.belmerix.gind.rio.dw.resources.gov.bo;

import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;

import java.util.List;

public class Model {
    private String jsonModel = null;
    private GJaxbEffectiveMetaModel effMetaModel = null;
    private GJaxbStatusType status = null;
    /**
     * Primitive flags cannot be null, so a Model never left unset here reports false; it reports
     * true unless a setter changes it.
     */
    private boolean publish = true;
    private boolean extract = true;
    private String category = null;
    private SynchronizedParameters synchronizedParams = null;
    private List<String> label = null;

    public String getJsonModel() {
        return jsonModel;
    }

    /**
     * Despite the parameter name, this setter writes jsonModel, the JSON text of the model.
     */
    public void setJsonModel(String model) {
        this.jsonModel = model;
    }

    public GJaxbEffectiveMetaModel getEffMetaModel() {
        return effMetaModel;
    }

    public void setEffMetaModel(GJaxbEffectiveMetaModel effMetaModel) {
        this.effMetaModel = effMetaModel;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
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

    public SynchronizedParameters getSynchronizedParams() {
        return synchronizedParams;
    }

    public void setSynchronizedParams(SynchronizedParameters synchronizedParams) {
        this.synchronizedParams = synchronizedParams;
    }

    public GJaxbStatusType getStatus() {
        return status;
    }

    public void setStatus(GJaxbStatusType status) {
        this.status = status;
    }

    public List<String> getLabel() {
        return label;
    }

    public void setLabel(List<String> label) {
        this.label = label;
    }
}
