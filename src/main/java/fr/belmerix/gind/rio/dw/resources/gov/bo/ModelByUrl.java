/*
 * Refers to a model by URLs instead of inline content: a model name, the model URL and the
 * effective metamodel URL, plus the status, category and synchronization parameters that Model
 * also carries. Every field starts null until set.
 */
package fr.belmerix.gind.rio.dw.resources.gov.bo;

import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;

public class ModelByUrl {
    private String modelName = null;
    private String modelUrl = null;
    private String effMetaModelUrl = null;
    private GJaxbStatusType status = null;
    private SynchronizedParameters synchronizedParams = null;
    private String category = null;

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelUrl() {
        return modelUrl;
    }

    /**
     * The parameter is named model, but this setter stores the model URL.
     */
    public void setModelUrl(String model) {
        this.modelUrl = model;
    }

    public String getEffMetaModelUrl() {
        return effMetaModelUrl;
    }

    /**
     * Stores the URL of the effective metamodel, not the metamodel itself.
     */
    public void setEffMetaModelUrl(String effMetaModel) {
        this.effMetaModelUrl = effMetaModel;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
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

}
