/* Stand-in for a workflow engine (its deployer client): an in-memory engine that keeps the processes deployed per space (telling the
   consumers subscribed to the deployments of the space) and runs their instances: each task of the process is a human task, the instance
   ends when all are done, and every step is reported to the process monitoring stand-in. */
package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.eventcommonsdata.GJaxbInstanceInfo;
import fr.belmerix.gind.eventcommonsdata.GJaxbPatternType;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.eventcommonsdata.GJaxbTaskStatusType;
import fr.belmerix.gind.eventcommonsdata.GJaxbTasksOrdering;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.eventtype.GJaxbDeployProcessEvent;
import fr.belmerix.gind.eventtype.GJaxbMonitoringProcessInstanceProgressionEvent.MonitoringInstanceProgression.LastExchange;
import fr.belmerix.gind.humantask.GJaxbFindTasksByProcessInstanceId;
import fr.belmerix.gind.humantask.GJaxbRemoveTask;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.humantask.client.HumanTaskClient;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.monitoring.client.ProcessMonitoringClient;
import fr.belmerix.gind.process.GJaxbDeployResult;
import fr.belmerix.gind.process.GJaxbGetProcess;
import fr.belmerix.gind.process.GJaxbGetProcessResponse;
import fr.belmerix.gind.process.GJaxbListProcesses;
import fr.belmerix.gind.process.GJaxbListProcessesResponse;
import fr.belmerix.gind.process.instance.GJaxbRunASync;
import fr.belmerix.gind.process.instance.GJaxbRunASyncResponse;
import fr.belmerix.gind.process.instance.GJaxbRunSyncResponse;
import fr.belmerix.gind.process.instance.GJaxbSendASyncResponse;
import fr.belmerix.gind.process.instance.ProcessInstanceASyncCallBack;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstance;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;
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
import fr.belmerix.gind.workflow.engine.prio.boundary.ObjectiveTaskGraph;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class ProcessClient {

    private static final Logger LOG = LoggerFactory.getLogger(ProcessClient.class);

    public static final String PROCESS_INSTANCE_NS = "http://www.gind.belmerix.fr/process/instance";

    private record Deployment(GJaxbDeployResult result, GJaxbGenericModel model, String collaborationName, String knowledgeSpaceName) {
    }

    private final String name;

    private final String baseAddress;

    /** A running instance: its tasks (by node id, in the process order) and what became of each. */
    private record Run(Deployment deployment, String instanceId, Map<String, GJaxbNode> tasks, Map<String, GJaxbTaskStatusType> status) {
    }

    // "c|k|process name" -> deployment
    private final Map<String, Deployment> deployments = new ConcurrentHashMap<String, Deployment>();

    // process instance id -> run
    private final Map<String, Run> runs = new ConcurrentHashMap<String, Run>();

    private final ProcessMonitoringClient monitoring = ProcessMonitoringClient.createClient(null);

    private final HumanTaskClient humanTasks = HumanTaskClient.createClient(null);

    public ProcessClient(String name) {
        this.name = name;
        this.baseAddress = "http://localhost/workflowEngine/" + name;
        LocalRegistry.getInstance().register(getServerAddress(), this);
        LocalRegistry.getInstance().register(baseAddress + "_commandService", this);
        humanTasks.addListener(this::onTaskUpdated);
    }

    /** The topic of the deployments in a space. */
    public static QName deployTopic(String collaborationName, String knowledgeSpaceName) {
        return new QName(PROCESS_INSTANCE_NS, "deploy_" + collaborationName + "_" + knowledgeSpaceName);
    }

    public String getServerAddress() {
        return baseAddress + "_deployerService";
    }

    private static String key(String collaborationName, String knowledgeSpaceName, String processName) {
        return collaborationName + "|" + knowledgeSpaceName + "|" + processName;
    }

    private static String friendly(String s) {
        return s == null ? "none" : RegExpHelper.toRegexFriendlyName(s);
    }

    /** Deploys the process of the archive (its *.prio entry, a generic model) in the space; a process of the same name is replaced. */
    public GJaxbDeployResult deploy(byte[] zip, String collaborationName, String knowledgeSpaceName) throws Exception {
        GJaxbGenericModel model = null;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null && model == null; e = in.getNextEntry()) {
                if (e.getName().endsWith(".prio")) {
                    Document doc = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().parse(new ByteArrayInputStream(in.readAllBytes()));
                    model = XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbGenericModel.class);
                    if (model.getName() == null && e.getName().contains("/")) {
                        model.setName(e.getName().substring(0, e.getName().indexOf('/')));
                    }
                }
            }
        }
        if (model == null || model.getName() == null) {
            throw new Exception("The archive holds no named process (*.prio entry)");
        }
        String endpoint = baseAddress + "/" + friendly(collaborationName) + "/" + friendly(knowledgeSpaceName) + "/" + friendly(model.getName());
        GJaxbDeployResult result = new GJaxbDeployResult();
        result.setServiceQName(new QName(PROCESS_INSTANCE_NS, model.getName()));
        result.setEndpointName(model.getName() + "Endpoint");
        result.setEndpointAddress(endpoint);
        result.setInternalEndpointAddress(endpoint);
        result.setWorkflowEngineName(name);
        Deployment d = new Deployment(result, model, collaborationName, knowledgeSpaceName);
        deployments.put(key(collaborationName, knowledgeSpaceName, model.getName()), d);
        LocalRegistry.getInstance().register(endpoint, (BiFunction<Document, SOAPHeader, Document>) (payload, header) -> run(d, payload, header));
        GJaxbDeployProcessEvent event = new GJaxbDeployProcessEvent();
        event.setCollaborationName(collaborationName);
        event.setKnowledgeSpaceName(knowledgeSpaceName);
        event.setDeployResult(result);
        WSNHelper.getInstance().notifySubscribers(getServerAddress(), deployTopic(collaborationName, knowledgeSpaceName),
                XMLJAXBContext.getInstance().marshallAnyElement(event));
        return result;
    }

    /** Undeploys the process of the space; false when it was not deployed here. */
    public boolean undeploy(QName serviceQName, String collaborationName, String knowledgeSpaceName) {
        Deployment d = deployments.remove(key(collaborationName, knowledgeSpaceName, serviceQName.getLocalPart()));
        if (d != null) {
            LocalRegistry.getInstance().unregister(d.result().getInternalEndpointAddress());
        }
        return d != null;
    }

    public GJaxbListProcessesResponse listProcesses(GJaxbListProcesses request) {
        GJaxbListProcessesResponse res = new GJaxbListProcessesResponse();
        for (Deployment d : deployments.values()) {
            if (Objects.equals(d.collaborationName(), request.getCollaborationName()) && Objects.equals(d.knowledgeSpaceName(), request.getKnowledgeSpaceName())) {
                res.getResult().add(d.result());
            }
        }
        return res;
    }

    public GJaxbGetProcessResponse getProcess(GJaxbGetProcess request) {
        GJaxbGetProcessResponse res = new GJaxbGetProcessResponse();
        deployments.values().stream().filter(d -> d.result().getServiceQName().equals(request.getProcessName())).findFirst()
                .ifPresent(d -> res.setRequest(d.result()));
        return res;
    }

    private Document run(Deployment d, Document payload, SOAPHeader header) {
        try {
            String operation = payload.getDocumentElement().getLocalName();
            String instanceId = "process_instance_" + UUID.randomUUID();
            Object response;
            if ("runSync".equals(operation)) {
                start(d, instanceId, payload);
                GJaxbRunSyncResponse r = new GJaxbRunSyncResponse();
                r.setInstanceId(instanceId);
                response = r;
            } else if ("runASync".equals(operation)) {
                GJaxbRunASync async = XMLJAXBContext.getInstance().unmarshallDocument(payload, GJaxbRunASync.class);
                start(d, instanceId, payload);
                CompletableFuture.runAsync(() -> callBack(async, instanceId));
                GJaxbRunASyncResponse r = new GJaxbRunASyncResponse();
                r.setInstanceId(instanceId);
                response = r;
            } else {
                throw new IllegalArgumentException("Unknown process operation: " + operation);
            }
            return XMLJAXBContext.getInstance().marshallAnyElement(response);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** A new instance: its human tasks (the Task and Personal_Task nodes of the process) are created; with none, it ends at once. */
    private void start(Deployment d, String instanceId, Document message) throws Exception {
        Run run = new Run(d, instanceId, new LinkedHashMap<String, GJaxbNode>(), new ConcurrentHashMap<String, GJaxbTaskStatusType>());
        for (GJaxbNode node : d.model().getNode()) {
            if (node.getType() != null && (node.getType().getLocalPart().equals("Task") || node.getType().getLocalPart().equals("Personal_Task"))) {
                GJaxbTask task = new GJaxbTask();
                task.setNode(node);
                task.setProcessInstanceId(instanceId);
                task.setDeployedTaskId(instanceId + "_" + node.getId());
                for (GJaxbEdge e : d.model().getEdge()) {
                    if (e.getType() != null && e.getType().getLocalPart().equals("Plans") && e.getTarget() != null && node.getId().equals(e.getTarget().getId())) {
                        task.setPlansEdge(new GJaxbTask.PlansEdge());
                        task.getPlansEdge().setEdge(e);
                        break;
                    }
                }
                run.tasks().put(node.getId(), node);
                run.status().put(node.getId(), GJaxbTaskStatusType.TODO);
                humanTasks.addTask(task);
            }
        }
        runs.put(instanceId, run);
        ObjectiveTaskGraph.register(instanceId, d.collaborationName(), d.knowledgeSpaceName(), run.tasks().values());
        GJaxbInstanceInfo info = new GJaxbInstanceInfo();
        info.setProcessInstanceId(instanceId);
        info.setProcessQName(d.result().getServiceQName());
        info.setStatus(run.tasks().isEmpty() ? GJaxbProcessStatusType.ENDED : GJaxbProcessStatusType.RUNNING);
        monitoring.setProcessInstance(info, d.collaborationName(), d.knowledgeSpaceName());
        monitoring.addExchange(instanceId, info.getStatus(), exchange(run, null, GJaxbPatternType.IN_ONLY, print(message), null, null), ordering(run));
    }

    /** A task of one of the instances was updated: its "Achieved" property says whether it is DONE, SKIPPED, in ERROR (FAILED) or going on. */
    private void onTaskUpdated(GJaxbTask task) {
        Run run = task.getProcessInstanceId() == null || task.getNode() == null ? null : runs.get(task.getProcessInstanceId());
        if (run == null || !run.tasks().containsKey(task.getNode().getId()) || finished(run, task.getNode().getId())) {
            return;
        }
        try {
            String id = task.getNode().getId();
            GJaxbProperty p = GenericModelHelper.findProperty("Achieved", task.getNode().getProperty());
            String achieved = p == null || p.getValue() == null ? "" : p.getValue().trim().toUpperCase();
            String node = print(XMLJAXBContext.getInstance().marshallAnyElement(task.getNode()));
            run.tasks().put(id, task.getNode());
            if (achieved.equals("SKIPPED")) {
                run.status().put(id, GJaxbTaskStatusType.DONE);
                ObjectiveTaskGraph.skip(run.instanceId(), id);
            } else if (achieved.equals("DONE")) {
                run.status().put(id, GJaxbTaskStatusType.DONE);
                monitoring.addExchange(run.instanceId(), GJaxbProcessStatusType.RUNNING, exchange(run, id, GJaxbPatternType.IN_OUT, null, node, null), ordering(run));
            } else if (achieved.equals("ERROR") || achieved.equals("FAILED")) {
                monitoring.addExchange(run.instanceId(), GJaxbProcessStatusType.RUNNING, exchange(run, id, GJaxbPatternType.IN_OUT, null, null, node), ordering(run));
                return;
            } else {
                run.status().put(id, GJaxbTaskStatusType.RUNNING);
                monitoring.addExchange(run.instanceId(), GJaxbProcessStatusType.RUNNING, exchange(run, id, GJaxbPatternType.IN_OUT, node, null, null), ordering(run));
                return;
            }
            if (run.tasks().keySet().stream().allMatch(t -> finished(run, t))) {
                GJaxbInstanceInfo info = instance(run.instanceId());
                if (info != null && info.getStatus() == GJaxbProcessStatusType.RUNNING) {
                    info.setStatus(GJaxbProcessStatusType.ENDED);
                    monitoring.setProcessInstance(info, run.deployment().collaborationName(), run.deployment().knowledgeSpaceName());
                    monitoring.addExchange(run.instanceId(), GJaxbProcessStatusType.ENDED, exchange(run, id, GJaxbPatternType.IN_OUT, null, node, null), ordering(run));
                }
            }
        } catch (Exception e) {
            LOG.warn("Progress of instance {} not reported: {}", run.instanceId(), e.getMessage(), e);
        }
    }

    private static boolean finished(Run run, String taskId) {
        return run.status().get(taskId) == GJaxbTaskStatusType.DONE;
    }

    private static LastExchange.Exchange exchange(Run run, String taskId, GJaxbPatternType pattern, String in, String out, String fault) {
        LastExchange.Exchange ex = new LastExchange.Exchange();
        ex.setTaskId(taskId);
        ex.setCollaborationName(run.deployment().collaborationName());
        ex.setKnowledgeSpaceName(run.deployment().knowledgeSpaceName());
        ex.setPattern(pattern);
        ex.setIn(in);
        ex.setOut(out);
        ex.setFault(fault);
        return ex;
    }

    private static GJaxbTasksOrdering ordering(Run run) {
        GJaxbTasksOrdering ordering = new GJaxbTasksOrdering();
        run.tasks().forEach((id, node) -> {
            GJaxbTasksOrdering.Task t = new GJaxbTasksOrdering.Task();
            t.setTaskId(id);
            t.setTaskName(GenericModelHelper.getName(node));
            t.setStatus(run.status().get(id));
            ordering.getTask().add(t);
        });
        return ordering;
    }

    private void callBack(GJaxbRunASync async, String instanceId) {
        for (String address : async.getCallbackAddress()) {
            Object callBack = LocalRegistry.getInstance().findNotifierByAddress(address);
            if (callBack instanceof ProcessInstanceASyncCallBack cb) {
                GJaxbSendASyncResponse answer = new GJaxbSendASyncResponse();
                answer.setCollaborationName(async.getCollaborationName());
                answer.setKnowledgeSpaceName(async.getKnowledgeSpaceName());
                answer.setInstanceId(instanceId);
                cb.sendASyncResponse(answer);
            }
        }
    }

    private static String print(Document doc) throws Exception {
        StringWriter w = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }

    /** The instance, when it is one of this engine's processes. */
    private GJaxbInstanceInfo instance(String processInstanceId) {
        try {
            GJaxbGetProcessInstance get = new GJaxbGetProcessInstance();
            get.setProcessInstanceId(processInstanceId);
            GJaxbInstanceInfo info = monitoring.getProcessInstance(get).getInstanceInfo();
            return deployments.values().stream().anyMatch(d -> d.result().getServiceQName().equals(info.getProcessQName())) ? info : null;
        } catch (Exception e) {
            return null;
        }
    }

    private List<String> changeStatus(String processInstanceId, GJaxbProcessStatusType from, GJaxbProcessStatusType to) throws Exception {
        List<String> done = new ArrayList<String>();
        GJaxbInstanceInfo info = instance(processInstanceId);
        if (info != null && (from == null || from == info.getStatus()) && info.getStatus() != GJaxbProcessStatusType.ENDED) {
            info.setStatus(to);
            Run run = runs.get(processInstanceId);
            monitoring.setProcessInstance(info, run == null ? null : run.deployment().collaborationName(), run == null ? null : run.deployment().knowledgeSpaceName());
            done.add(processInstanceId);
        }
        return done;
    }

    public GJaxbPauseResponse pause(GJaxbPause request) throws Exception {
        GJaxbPauseResponse res = new GJaxbPauseResponse();
        res.getProcessInstanceId().addAll(changeStatus(request.getProcessInstanceId(), GJaxbProcessStatusType.RUNNING, GJaxbProcessStatusType.PAUSED));
        return res;
    }

    public GJaxbResumeResponse resume(GJaxbResume request) throws Exception {
        GJaxbResumeResponse res = new GJaxbResumeResponse();
        res.getProcessInstanceId().addAll(changeStatus(request.getProcessInstanceId(), GJaxbProcessStatusType.PAUSED, GJaxbProcessStatusType.RUNNING));
        return res;
    }

    public GJaxbCancelResponse cancel(GJaxbCancel request) throws Exception {
        GJaxbCancelResponse res = new GJaxbCancelResponse();
        res.getProcessInstanceId().addAll(changeStatus(request.getProcessInstanceId(), null, GJaxbProcessStatusType.CANCELLED));
        return res;
    }

    /** Deletes the instance and its human tasks. */
    public GJaxbDeleteResponse delete(GJaxbDelete request) throws Exception {
        GJaxbDeleteResponse res = new GJaxbDeleteResponse();
        if (instance(request.getProcessInstanceId()) != null) {
            GJaxbFindTasksByProcessInstanceId find = new GJaxbFindTasksByProcessInstanceId();
            find.setProcessInstanceId(request.getProcessInstanceId());
            for (GJaxbTask task : humanTasks.findTasksByProcessInstanceId(find).getTask()) {
                GJaxbRemoveTask remove = new GJaxbRemoveTask();
                remove.setId(task.getDeployedTaskId());
                humanTasks.removeTask(remove);
            }
            monitoring.removeProcessInstance(request.getProcessInstanceId());
            runs.remove(request.getProcessInstanceId());
            ObjectiveTaskGraph.forget(request.getProcessInstanceId());
            res.getProcessInstanceId().add(request.getProcessInstanceId());
        }
        return res;
    }

    public GJaxbGetProcessModelsResponse getProcessModels(GJaxbGetProcessModels request) {
        GJaxbGetProcessModelsResponse res = new GJaxbGetProcessModelsResponse();
        deployments.values().stream().filter(d -> d.result().getServiceQName().equals(request.getProcessQName())).forEach(d -> res.getProcess().add(d.model()));
        return res;
    }
}
