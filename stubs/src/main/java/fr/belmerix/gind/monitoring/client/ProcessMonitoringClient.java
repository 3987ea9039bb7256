/* Stand-in for the process monitoring service: the instances and exchanges the in-process workflow engine reports, in memory; each new,
   changed or deleted instance and each exchange is notified (WS-Notification, in-process) to the consumers subscribed to it. */
package fr.belmerix.gind.monitoring.client;

import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.eventcommonsdata.GJaxbInstanceInfo;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.eventcommonsdata.GJaxbTasksOrdering;
import fr.belmerix.gind.eventtype.GJaxbAddProcessInstanceEvent;
import fr.belmerix.gind.eventtype.GJaxbDeleteProcessInstanceEvent;
import fr.belmerix.gind.eventtype.GJaxbMonitoringProcessInstanceProgressionEvent;
import fr.belmerix.gind.eventtype.GJaxbMonitoringProcessInstanceProgressionEvent.MonitoringInstanceProgression.LastExchange;
import fr.belmerix.gind.eventtype.GJaxbUpdateProcessInstanceEvent;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.processmonitoring.ProcessMonitoringItf;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetExchanges;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetExchangesResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstanceResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstances;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstancesResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbSubscribeOnExchangesOfInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbSubscribeOnExchangesOfInstanceResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbSubscribeOnProcessInstanceEventService;
import fr.belmerix.gind.processmonitoring.data.GJaxbSubscribeOnProcessInstanceEventServiceResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbUpdateProcessInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessMonitoringClient implements ProcessMonitoringItf {

    private static final Logger LOG = LoggerFactory.getLogger(ProcessMonitoringClient.class);

    /** The producer address subscriptions are kept under. */
    public static final String ADDRESS = "http://localhost/processMonitoringService";

    public static final QName INSTANCE_EVENTS = new QName(ADDRESS, "processInstanceEvent");

    private static final ProcessMonitoringClient INSTANCE = new ProcessMonitoringClient();

    private final Map<String, GJaxbInstanceInfo> instances = new ConcurrentHashMap<String, GJaxbInstanceInfo>();

    // process instance id -> {collaboration, knowledge space}
    private final Map<String, String[]> spaces = new ConcurrentHashMap<String, String[]>();

    private final Map<String, List<String>> exchanges = new ConcurrentHashMap<String, List<String>>();

    public static ProcessMonitoringClient createClient(String address) {
        return INSTANCE;
    }

    public static QName exchangesTopic(String processInstanceId) {
        return new QName(ADDRESS, "exchanges_" + processInstanceId);
    }

    @Override
    public GJaxbGetProcessInstanceResponse getProcessInstance(GJaxbGetProcessInstance request) throws Exception {
        GJaxbInstanceInfo info = instances.get(request.getProcessInstanceId());
        if (info == null) {
            throw new Exception("Unknown process instance: " + request.getProcessInstanceId());
        }
        GJaxbGetProcessInstanceResponse res = new GJaxbGetProcessInstanceResponse();
        res.setInstanceInfo(info);
        return res;
    }

    /** Replaces the instance that has the same id. */
    @Override
    public void updateProcessInstance(GJaxbUpdateProcessInstance request) throws Exception {
        if (instances.replace(request.getInstanceInfo().getProcessInstanceId(), request.getInstanceInfo()) == null) {
            throw new Exception("Unknown process instance: " + request.getInstanceInfo().getProcessInstanceId());
        }
        instanceEvent(request.getInstanceInfo(), false);
    }

    @Override
    public GJaxbGetProcessInstancesResponse getProcessInstances(GJaxbGetProcessInstances request) throws Exception {
        GJaxbGetProcessInstancesResponse res = new GJaxbGetProcessInstancesResponse();
        for (GJaxbInstanceInfo info : instances.values()) {
            if (request.getProcessQName() == null || request.getProcessQName().equals(info.getProcessQName())) {
                res.getInstanceInfo().add(info);
            }
        }
        return res;
    }

    @Override
    public GJaxbGetExchangesResponse getExchanges(GJaxbGetExchanges request) throws Exception {
        GJaxbGetExchangesResponse res = new GJaxbGetExchangesResponse();
        res.getExchange().addAll(exchanges.getOrDefault(request.getProcessInstanceId(), new ArrayList<String>()));
        return res;
    }

    @Override
    public GJaxbSubscribeOnProcessInstanceEventServiceResponse subscribeOnProcessInstanceEventService(GJaxbSubscribeOnProcessInstanceEventService request)
            throws Exception {
        GJaxbSubscribeOnProcessInstanceEventServiceResponse res = new GJaxbSubscribeOnProcessInstanceEventServiceResponse();
        res.setSubscriptionId(LocalRegistry.getInstance().subscribe(ADDRESS, INSTANCE_EVENTS, request.getConsumerAddress()));
        return res;
    }

    @Override
    public GJaxbSubscribeOnExchangesOfInstanceResponse subscribeOnExchangesOfInstance(GJaxbSubscribeOnExchangesOfInstance request) throws Exception {
        GJaxbSubscribeOnExchangesOfInstanceResponse res = new GJaxbSubscribeOnExchangesOfInstanceResponse();
        res.setSubscriptionId(LocalRegistry.getInstance().subscribe(ADDRESS, exchangesTopic(request.getProcessInstanceId()), request.getConsumerAddress()));
        return res;
    }

    /** Called by the workflow engine for each new instance (of a space) and each change of its status. */
    public void setProcessInstance(GJaxbInstanceInfo info, String collaborationName, String knowledgeSpaceName) {
        spaces.putIfAbsent(info.getProcessInstanceId(), new String[] { collaborationName, knowledgeSpaceName });
        boolean added = instances.put(info.getProcessInstanceId(), info) == null;
        instanceEvent(info, added);
    }

    /**
     * Called by the workflow engine for each message an instance exchanges: the message is kept and the progression of the instance
     * (its status, this exchange and its tasks) is notified to the consumers of its exchanges.
     */
    public void addExchange(String processInstanceId, GJaxbProcessStatusType status, LastExchange.Exchange exchange, GJaxbTasksOrdering tasks) {
        String message = exchange.getFault() != null ? exchange.getFault() : exchange.getOut() != null ? exchange.getOut() : exchange.getIn();
        if (message != null) {
            exchanges.computeIfAbsent(processInstanceId, k -> new CopyOnWriteArrayList<String>()).add(message);
        }
        String[] space = spaces.getOrDefault(processInstanceId, new String[2]);
        GJaxbMonitoringProcessInstanceProgressionEvent event = new GJaxbMonitoringProcessInstanceProgressionEvent();
        event.setCollaborationName(space[0]);
        event.setKnowledgeSpaceName(space[1]);
        event.setMonitoringInstanceProgression(new GJaxbMonitoringProcessInstanceProgressionEvent.MonitoringInstanceProgression());
        event.getMonitoringInstanceProgression().setProcessInstanceId(processInstanceId);
        event.getMonitoringInstanceProgression().setProcessStatus(status);
        event.getMonitoringInstanceProgression().setLastExchange(new LastExchange());
        event.getMonitoringInstanceProgression().getLastExchange().setExchange(exchange);
        event.getMonitoringInstanceProgression().setTasksOrdering(tasks);
        send(exchangesTopic(processInstanceId), event);
    }

    /** Called by the workflow engine when an instance is deleted. */
    public void removeProcessInstance(String processInstanceId) {
        String[] space = spaces.remove(processInstanceId);
        instances.remove(processInstanceId);
        exchanges.remove(processInstanceId);
        GJaxbDeleteProcessInstanceEvent event = new GJaxbDeleteProcessInstanceEvent();
        event.setCollaborationName(space == null ? null : space[0]);
        event.setKnowledgeSpaceName(space == null ? null : space[1]);
        event.setProcessInstanceId(processInstanceId);
        send(INSTANCE_EVENTS, event);
    }

    private void instanceEvent(GJaxbInstanceInfo info, boolean added) {
        String[] space = spaces.getOrDefault(info.getProcessInstanceId(), new String[2]);
        if (added) {
            GJaxbAddProcessInstanceEvent event = new GJaxbAddProcessInstanceEvent();
            event.setCollaborationName(space[0]);
            event.setKnowledgeSpaceName(space[1]);
            event.setInstanceInfo(info);
            send(INSTANCE_EVENTS, event);
        } else {
            GJaxbUpdateProcessInstanceEvent event = new GJaxbUpdateProcessInstanceEvent();
            event.setCollaborationName(space[0]);
            event.setKnowledgeSpaceName(space[1]);
            event.setInstanceInfo(info);
            send(INSTANCE_EVENTS, event);
        }
    }

    private void send(QName topic, Object event) {
        try {
            WSNHelper.getInstance().notifySubscribers(ADDRESS, topic, XMLJAXBContext.getInstance().marshallAnyElement(event));
        } catch (Exception e) {
            LOG.warn("Monitoring event on {} not sent: {}", topic, e.getMessage(), e);
        }
    }
}
