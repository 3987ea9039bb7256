/* Stand-in for the models governance service's synchronization response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.models_gov;

public class GJaxbSynchronizeResponse {

    protected GJaxbSynchronizeResponse.SyncResponse syncResponse;

    protected GJaxbSynchronizeResponse.AsyncResponse asyncResponse;

    public GJaxbSynchronizeResponse.SyncResponse getSyncResponse() {
        return syncResponse;
    }

    public void setSyncResponse(GJaxbSynchronizeResponse.SyncResponse syncResponse) {
        this.syncResponse = syncResponse;
    }

    public boolean isSetSyncResponse() {
        return syncResponse != null;
    }

    public GJaxbSynchronizeResponse.AsyncResponse getAsyncResponse() {
        return asyncResponse;
    }

    public void setAsyncResponse(GJaxbSynchronizeResponse.AsyncResponse asyncResponse) {
        this.asyncResponse = asyncResponse;
    }

    public boolean isSetAsyncResponse() {
        return asyncResponse != null;
    }

    public static class SyncResponse {

        protected GJaxbPublishUnpublishResultType publishSyncModelResponse;

        protected GJaxbExtractSyncModelResponse extractSyncModelResponse;

        public GJaxbPublishUnpublishResultType getPublishSyncModelResponse() {
            return publishSyncModelResponse;
        }

        public void setPublishSyncModelResponse(GJaxbPublishUnpublishResultType publishSyncModelResponse) {
            this.publishSyncModelResponse = publishSyncModelResponse;
        }

        public GJaxbExtractSyncModelResponse getExtractSyncModelResponse() {
            return extractSyncModelResponse;
        }

        public void setExtractSyncModelResponse(GJaxbExtractSyncModelResponse extractSyncModelResponse) {
            this.extractSyncModelResponse = extractSyncModelResponse;
        }
    }

    public static class AsyncResponse {

        protected GJaxbPublishASyncModelResponse publishASyncModelResponse;

        protected GJaxbExtractASyncModelResponse extractASyncModelResponse;

        public GJaxbPublishASyncModelResponse getPublishASyncModelResponse() {
            return publishASyncModelResponse;
        }

        public void setPublishASyncModelResponse(GJaxbPublishASyncModelResponse publishASyncModelResponse) {
            this.publishASyncModelResponse = publishASyncModelResponse;
        }

        public GJaxbExtractASyncModelResponse getExtractASyncModelResponse() {
            return extractASyncModelResponse;
        }

        public void setExtractASyncModelResponse(GJaxbExtractASyncModelResponse extractASyncModelResponse) {
            this.extractASyncModelResponse = extractASyncModelResponse;
        }
    }
}
