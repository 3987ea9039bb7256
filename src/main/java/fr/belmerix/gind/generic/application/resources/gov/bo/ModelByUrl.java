/*
 * Describes a model by reference instead of by content: a name, the URL of the model, and the URL
 * of its effective metamodel. It also carries a freeze flag, a category and synchronized
 * parameters, all set and read through plain accessors.
 */
package fr.belmerix.gind.generic.application.resources.gov.bo;

public class ModelByUrl {

    private String modelName = null;
    private String modelUrl = null;
    private String effMetaModelUrl = null;
    /**
     * Starts false; unlike Model, this bean has no publish or extract flags.
     */
    private boolean freeze = false;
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
     * Stores the argument without checking that it is a URL; the parameter name differs from the
     * field it sets.
     */
    public void setModelUrl(String model) {
        this.modelUrl = model;
    }

    public String getEffMetaModelUrl() {
        return effMetaModelUrl;
    }

    /**
     * Also unchecked, and a null leaves the metamodel URL unset.
     */
    public void setEffMetaModelUrl(String effMetaModel) {
        this.effMetaModelUrl = effMetaModel;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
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

}
