/* Stand-in for the models governance service's clone-from-status response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.models_gov;

import javax.xml.datatype.XMLGregorianCalendar;

public class GJaxbCloneSyncModelFromStatusResponse {

    protected XMLGregorianCalendar clonedAt;

    public XMLGregorianCalendar getClonedAt() {
        return clonedAt;
    }

    public void setClonedAt(XMLGregorianCalendar clonedAt) {
        this.clonedAt = clonedAt;
    }
}
