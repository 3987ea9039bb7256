/* Stand-in for the workflow engines' dispatcher: one in-memory engine ("prio") shared by the whole process. */
package fr.belmerix.gind.workflow.engine.prio.deployer.dispatch;

import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.process.GJaxbDeployResult;
import fr.belmerix.gind.process.GJaxbSubscribeOnDeploymentService;
import fr.belmerix.gind.process.GJaxbSubscribeOnDeploymentServiceResponse;
import fr.belmerix.gind.process.GJaxbUndeployResponse;
import fr.belmerix.gind.workflow.engine.ProcessClient;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.QName;

/**
 * Every instance shares one static engine map, which the constructor fills only with a "prio"
 * engine, ignoring its context; deploy always sends the zip's bytes to that engine, ignoring its
 * options, and undeploy asks every engine in turn, throwing when none of them undeploys the
 * service.
 */
public class DispatcherManager {

    private static final Map<String, ProcessClient> ENGINES = Collections.synchronizedMap(new TreeMap<String, ProcessClient>());

    public DispatcherManager(Map<String, Object> context) {
        ENGINES.computeIfAbsent("prio", ProcessClient::new);
    }

    public Map<String, ProcessClient> getWorkflowEngines() {
        return ENGINES;
    }

    public GJaxbDeployResult deploy(ByteArrayOutputStream zip, Map<String, Object> options, String collaborationName, String knowledgeSpaceName) throws Exception {
        return ENGINES.get("prio").deploy(zip.toByteArray(), collaborationName, knowledgeSpaceName);
    }

    public GJaxbUndeployResponse undeploy(QName serviceQName, String collaborationName, String knowledgeSpaceName) throws Exception {
        GJaxbUndeployResponse res = new GJaxbUndeployResponse();
        for (ProcessClient engine : ENGINES.values()) {
            if (engine.undeploy(serviceQName, collaborationName, knowledgeSpaceName)) {
                res.getUndeployed().add(serviceQName);
            }
        }
        if (res.getUndeployed().isEmpty()) {
            throw new Exception("No process " + serviceQName.getLocalPart() + " is deployed in " + collaborationName + "/" + knowledgeSpaceName);
        }
        return res;
    }

    /** The consumer is subscribed to the deployments of the space on every engine. */
    public GJaxbSubscribeOnDeploymentServiceResponse subscribeOnDeploymentService(GJaxbSubscribeOnDeploymentService request, String collaborationName,
            String knowledgeSpaceName) {
        GJaxbSubscribeOnDeploymentServiceResponse res = new GJaxbSubscribeOnDeploymentServiceResponse();
        QName topic = ProcessClient.deployTopic(collaborationName, knowledgeSpaceName);
        for (ProcessClient engine : ENGINES.values()) {
            res.setSubscriptionId(LocalRegistry.getInstance().subscribe(engine.getServerAddress(), topic, request.getConsumerAddress()));
        }
        return res;
    }
}
