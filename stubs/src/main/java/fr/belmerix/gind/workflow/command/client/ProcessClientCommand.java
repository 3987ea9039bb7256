/* Stand-in for the workflow engine's command client: it calls the in-process engine registered at the command address. */
package fr.belmerix.gind.workflow.command.client;

import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.we.command.GJaxbCancel;
import fr.belmerix.gind.we.command.GJaxbCancelResponse;
import fr.belmerix.gind.we.command.GJaxbDelete;
import fr.belmerix.gind.we.command.GJaxbDeleteResponse;
import fr.belmerix.gind.we.command.GJaxbGetProcessModels;
import fr.belmerix.gind.we.command.GJaxbGetProcessModelsResponse;
import fr.belmerix.gind.we.command.GJaxbPause;
import fr.belmerix.gind.we.command.GJaxbPauseResponse;
import fr.belmerix.gind.we.command.GJaxbResume;
import fr.belmerix.gind.we.command.GJaxbResumeResponse;
import fr.belmerix.gind.workflow.engine.ProcessClient;

public class ProcessClientCommand {

    private final ProcessClient engine;

    public ProcessClientCommand(String address) throws Exception {
        Object found = LocalRegistry.getInstance().findNotifierByAddress(address);
        if (!(found instanceof ProcessClient)) {
            throw new Exception("No workflow engine command service at " + address);
        }
        engine = (ProcessClient) found;
    }

    public GJaxbPauseResponse pause(GJaxbPause request) throws Exception {
        return engine.pause(request);
    }

    public GJaxbResumeResponse resume(GJaxbResume request) throws Exception {
        return engine.resume(request);
    }

    public GJaxbDeleteResponse delete(GJaxbDelete request) throws Exception {
        return engine.delete(request);
    }

    public GJaxbCancelResponse cancel(GJaxbCancel request) throws Exception {
        return engine.cancel(request);
    }

    public GJaxbGetProcessModelsResponse getProcessModels(GJaxbGetProcessModels request) throws Exception {
        return engine.getProcessModels(request);
    }
}
