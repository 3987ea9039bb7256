/* Stand-in for the interpretation engine's rule context: its space and the subscriptions it needs. */
package fr.belmerix.gind.model.interpretation.config;

import java.util.ArrayList;
import java.util.List;

public class GJaxbContext {

    protected String collaborationName;

    protected String knowledgeSpaceName;

    protected SubscriptionsRequired subscriptionsRequired;

    public String getCollaborationName() {
        return collaborationName;
    }

    public void setCollaborationName(String collaborationName) {
        this.collaborationName = collaborationName;
    }

    public String getKnowledgeSpaceName() {
        return knowledgeSpaceName;
    }

    public void setKnowledgeSpaceName(String knowledgeSpaceName) {
        this.knowledgeSpaceName = knowledgeSpaceName;
    }

    public SubscriptionsRequired getSubscriptionsRequired() {
        return subscriptionsRequired;
    }

    public void setSubscriptionsRequired(SubscriptionsRequired subscriptionsRequired) {
        this.subscriptionsRequired = subscriptionsRequired;
    }

    public static class SubscriptionsRequired {

        protected List<GJaxbSubscriptionRequiredType> entry;

        public List<GJaxbSubscriptionRequiredType> getEntry() {
            if (entry == null) {
                entry = new ArrayList<GJaxbSubscriptionRequiredType>();
            }
            return entry;
        }
    }
}
