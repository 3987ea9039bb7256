/* Stand-in for the workflow engine's asynchronous run request: a plain JAXB-style bean. */
package fr.belmerix.gind.process.instance;

import java.util.ArrayList;
import java.util.List;

public class GJaxbRunASync {

    protected GJaxbRunSync runSync;

    protected String collaborationName;

    protected String knowledgeSpaceName;

    protected String userId;

    protected List<String> callbackAddress;

    public GJaxbRunSync getRunSync() {
        return runSync;
    }

    public void setRunSync(GJaxbRunSync runSync) {
        this.runSync = runSync;
    }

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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public List<String> getCallbackAddress() {
        if (callbackAddress == null) {
            callbackAddress = new ArrayList<String>();
        }
        return callbackAddress;
    }
}
