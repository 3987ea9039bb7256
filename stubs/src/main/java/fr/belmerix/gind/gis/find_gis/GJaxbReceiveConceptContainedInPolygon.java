/* Stand-in for the GIS search callback's receiveConceptContainedInPolygon request: query id, caller properties and statistic. */
package fr.belmerix.gind.gis.find_gis;

import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.util.ArrayList;
import java.util.List;

public class GJaxbReceiveConceptContainedInPolygon {

    protected String queryId;

    protected List<GJaxbProperty> property;

    protected GJaxbStatisticType statistic;

    public String getQueryId() {
        return queryId;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    public List<GJaxbProperty> getProperty() {
        if (property == null) {
            property = new ArrayList<GJaxbProperty>();
        }
        return property;
    }

    public GJaxbStatisticType getStatistic() {
        return statistic;
    }

    public void setStatistic(GJaxbStatisticType statistic) {
        this.statistic = statistic;
    }
}
