/*
 * Carries one model as JSON text together with its effective metamodel object, plus the flags,
 * category and synchronized parameters that go with it. The getters and setters do no checking, so
 * any reference field may be null and any flag may still hold its default.
 */
package fr.belmerix.gind.generic.application.resources.gov.bo;

import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;

public class Model {

    private String jsonModel = null;
    private GJaxbEffectiveMetaModel effMetaModel = null;
    /**
     * Defaults differ by flag: freeze starts false while publish and extract start true, so a
     * Model built without calling setters is unfrozen, published and extracted.
     */
    private boolean freeze = false;
    private boolean publish = true;
    private boolean extract = true;
    private String category = null;
    /**
     * Stays null unless set, and the object it points to has nullable fields of its own.
     */
    private SynchronizedParameters synchronizedParams = null;

    public String getJsonModel() {
        return jsonModel;
    }

    public void setJsonModel(String model) {
        this.jsonModel = model;
    }

    public GJaxbEffectiveMetaModel getEffMetaModel() {
        return effMetaModel;
    }

    public void setEffMetaModel(GJaxbEffectiveMetaModel effMetaModel) {
        this.effMetaModel = effMetaModel;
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

}
