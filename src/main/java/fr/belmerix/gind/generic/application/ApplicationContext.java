/*
 * Holds the start-up state the web client reads. Setters fill it, and toJSON turns it into one
 * JSON object: the service name, the application and system models marshalled through
 * JSONJAXBContext, and the user count.
 */
package fr.belmerix.gind.generic.application;

import fr.belmerix.gind.application.model.GJaxbApplication;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;

import org.json.JSONObject;

/**
 * What the web client reads at start: the application model, the system meta-model and the number
 * of users.
 */
public class ApplicationContext {

    private final DWApplicationService service;

    private GJaxbApplication application;

    private GJaxbEffectiveMetaModel system;

    private int usersNumber;

    public ApplicationContext(DWApplicationService service) {
        this.service = service;
    }

    public GJaxbApplication getApplication() {
        return application;
    }

    public void setApplication(GJaxbApplication application) {
        this.application = application;
    }

    public GJaxbEffectiveMetaModel getSystem() {
        return system;
    }

    public void setSystem(GJaxbEffectiveMetaModel system) {
        this.system = system;
    }

    public void setUsersNumber(int usersNumber) {
        this.usersNumber = usersNumber;
    }

    public JSONObject toJSON() throws Exception {
        JSONObject json = new JSONObject();
        json.put("name", service.getName());
        // marshallAnyElement yields a JSON string, which is parsed back here so that the model
        // nests as an object. org.json drops a key put with null, so an unset model leaves no
        // "application" or "system" key at all rather than a null one.
        json.put("application", application == null ? null : new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(application)));
        json.put("system", system == null ? null : new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(system)));
        // Stays 0 until setUsersNumber is called.
        json.put("usersNumber", usersNumber);
        return json;
    }
}
