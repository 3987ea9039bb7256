/* Stand-in for the campaign manager's findSolutionsByMetrics request: a plain JAXB-style bean. */
package fr.belmerix.gind.campaign.manager.client.data;

import java.util.ArrayList;
import java.util.List;

public class GJaxbFindSolutionsByMetrics {

    protected String campaignId;

    protected List<Metric> metric;

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public List<Metric> getMetric() {
        if (metric == null) {
            metric = new ArrayList<Metric>();
        }
        return metric;
    }

    /** A metric bound: the solutions whose indicator of this name has a simulated value between min and max (each optional). */
    public static class Metric {

        protected String name;

        protected Double min;

        protected Double max;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Double getMin() {
            return min;
        }

        public void setMin(Double min) {
            this.min = min;
        }

        public Double getMax() {
            return max;
        }

        public void setMax(Double max) {
            this.max = max;
        }
    }
}
