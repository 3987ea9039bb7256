/* Stand-in for the use case catalogue model resource: a plain JAXB-style bean. */
package fr.belmerix.gind.usecase;

import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;

public class GJaxbModelURLType extends GJaxbResourceURLType {

    protected GJaxbStatusType status;

    protected boolean isReference;

    protected boolean isSharedResource;

    protected String category;

    public GJaxbStatusType getStatus() {
        return status;
    }

    public void setStatus(GJaxbStatusType status) {
        this.status = status;
    }

    public boolean isIsReference() {
        return isReference;
    }

    public void setIsReference(boolean isReference) {
        this.isReference = isReference;
    }

    public boolean isIsSharedResource() {
        return isSharedResource;
    }

    public void setIsSharedResource(boolean isSharedResource) {
        this.isSharedResource = isSharedResource;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
