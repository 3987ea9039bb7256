/*
 * Wraps a list of ModelByUrl entries in one bean; the list stays null until a caller sets it.
 */
package fr.belmerix.gind.generic.application.resources.gov.bo;

import java.util.List;

public class ListModelsByUrl {

    private List<ModelByUrl> modelsByUrl = null;

    public List<ModelByUrl> getModelsByUrl() {
        return modelsByUrl;
    }

    public void setModelsByUrl(List<ModelByUrl> modelsByUrl) {
        this.modelsByUrl = modelsByUrl;
    }

}
