/* Stand-in for the workflow engine's asynchronous answer callback interface. */
package fr.belmerix.gind.process.instance;

public interface ProcessInstanceASyncCallBack {

    GJaxbSendASyncResponseResponse sendASyncResponse(GJaxbSendASyncResponse parameters);
}
