/* Stand-in for the models governance service interface: publish, unpublish, extract, freeze and clone models of a space. */
package fr.belmerix.gind.gov.models_gov;

public interface ModelsGov {

    GJaxbPublishUnpublishResultType publishSyncModel(GJaxbPublishSyncModel parameters);

    GJaxbPublishASyncModelResponse publishASyncModel(GJaxbPublishASyncModel parameters);

    GJaxbPublishUnpublishResultType unpublishSyncModel(GJaxbUnpublishSyncModel parameters);

    GJaxbExtractSyncModelResponse extractSyncModel(GJaxbExtractSyncModel parameters);

    GJaxbExtractASyncModelResponse extractASyncModel(GJaxbExtractASyncModel parameters);

    GJaxbFreezeSyncModelResponse freezeSyncModel(GJaxbFreezeSyncModel parameters);

    GJaxbCloneSyncModelFromStatusResponse cloneSyncModelFromStatus(GJaxbCloneSyncModelFromStatus parameters);
}
