/* Stand-in for the use case catalogue use case definition with its resources: a plain JAXB-style bean. */
package fr.belmerix.gind.usecase;

import java.util.ArrayList;
import java.util.List;

public class GJaxbCompleteUsecaseDefinition extends GJaxbShortUsecaseDefinitionType {

    protected List<ResourcesByType> resourcesByType;

    public List<ResourcesByType> getResourcesByType() {
        if (resourcesByType == null) {
            resourcesByType = new ArrayList<ResourcesByType>();
        }
        return resourcesByType;
    }

    public static class ResourcesByType {

        protected GJaxbResourceType type;

        protected List<GJaxbResourceURLType> resources;

        public GJaxbResourceType getType() {
            return type;
        }

        public void setType(GJaxbResourceType type) {
            this.type = type;
        }

        public List<GJaxbResourceURLType> getResources() {
            if (resources == null) {
                resources = new ArrayList<GJaxbResourceURLType>();
            }
            return resources;
        }
    }
}
