/* Stand-in for the models governance's callback: where an asynchronous publish or extraction sends its result. */
package fr.belmerix.gind.gov.models_gov;

public interface ModelsGovCallBack {

    void publishASyncModelCallBack(GJaxbPublishASyncModelResponse response);

    void extractASyncModelCallBack(GJaxbExtractASyncModelResponse response);
}
