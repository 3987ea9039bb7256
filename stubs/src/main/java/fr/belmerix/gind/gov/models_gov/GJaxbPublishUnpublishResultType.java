/* Stand-in for the models governance service's publish/unpublish result: the ids of the nodes and edges: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.models_gov;

import java.util.ArrayList;
import java.util.List;

public class GJaxbPublishUnpublishResultType {

    protected GJaxbPublishUnpublishResultType.NodesId nodesId;

    protected GJaxbPublishUnpublishResultType.EdgesId edgesId;

    public GJaxbPublishUnpublishResultType.NodesId getNodesId() {
        return nodesId;
    }

    public void setNodesId(GJaxbPublishUnpublishResultType.NodesId nodesId) {
        this.nodesId = nodesId;
    }

    public GJaxbPublishUnpublishResultType.EdgesId getEdgesId() {
        return edgesId;
    }

    public void setEdgesId(GJaxbPublishUnpublishResultType.EdgesId edgesId) {
        this.edgesId = edgesId;
    }

    public static class NodesId {

        protected List<String> id;

        public List<String> getId() {
            if (id == null) {
                id = new ArrayList<String>();
            }
            return id;
        }
    }

    public static class EdgesId {

        protected List<String> id;

        public List<String> getId() {
            if (id == null) {
                id = new ArrayList<String>();
            }
            return id;
        }
    }
}
