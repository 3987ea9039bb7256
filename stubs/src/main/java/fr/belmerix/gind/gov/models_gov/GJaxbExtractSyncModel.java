/* Stand-in for the models governance service's extract request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.models_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.sharedOptions.GJaxbSpaceRequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class GJaxbExtractSyncModel extends GJaxbSpaceRequest {

    protected GJaxbExtractSyncModel.ExtractionQuery extractionQuery;

    protected List<GJaxbStatusType> status;

    protected List<GJaxbStatusType> exclusionStatus;

    protected List<String> label;

    public GJaxbExtractSyncModel.ExtractionQuery getExtractionQuery() {
        return extractionQuery;
    }

    public void setExtractionQuery(GJaxbExtractSyncModel.ExtractionQuery extractionQuery) {
        this.extractionQuery = extractionQuery;
    }

    public List<GJaxbStatusType> getStatus() {
        if (status == null) {
            status = new ArrayList<GJaxbStatusType>();
        }
        return status;
    }

    public List<GJaxbStatusType> getExclusionStatus() {
        if (exclusionStatus == null) {
            exclusionStatus = new ArrayList<GJaxbStatusType>();
        }
        return exclusionStatus;
    }

    public List<String> getLabel() {
        if (label == null) {
            label = new ArrayList<String>();
        }
        return label;
    }

    public static class ExtractionQuery {

        protected QName _package;

        protected String domain;

        protected String query;

        public QName getPackage() {
            return _package;
        }

        public void setPackage(QName value) {
            this._package = value;
        }

        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public String getQuery() {
            return query;
        }

        public void setQuery(String query) {
            this.query = query;
        }
    }
}
