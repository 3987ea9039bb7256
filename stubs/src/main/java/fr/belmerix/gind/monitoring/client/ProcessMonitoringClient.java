/* Stand-in for the process monitoring service: the instances and exchanges the in-process workflow engine reports, in memory. */
package fr.belmerix.gind.monitoring.client;

import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.eventcommonsdata.GJaxbInstanceInfo;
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

public class ProcessMonitoringClient implements ProcessMonitoringItf {

    /** The producer address subscriptions are kept under. */
    public static final String ADDRESS = "http://localhost/processMonitoringService";

    private static final ProcessMonitoringClient INSTANCE = new ProcessMonitoringClient();

    private final Map<String, GJaxbInstanceInfo> instances = new ConcurrentHashMap<String, GJaxbInstanceInfo>();

    private final Map<String, List<String>> exchanges = new ConcurrentHashMap<String, List<String>>();

    public static ProcessMonitoringClient createClient(String address) {
        return INSTANCE;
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
        res.setSubscriptionId(LocalRegistry.getInstance().subscribe(ADDRESS, new QName(ADDRESS, "processInstanceEvent"), request.getConsumerAddress()));
        return res;
    }

    @Override
    public GJaxbSubscribeOnExchangesOfInstanceResponse subscribeOnExchangesOfInstance(GJaxbSubscribeOnExchangesOfInstance request) throws Exception {
        GJaxbSubscribeOnExchangesOfInstanceResponse res = new GJaxbSubscribeOnExchangesOfInstanceResponse();
        res.setSubscriptionId(LocalRegistry.getInstance().subscribe(ADDRESS, new QName(ADDRESS, "exchanges_" + request.getProcessInstanceId()),
                request.getConsumerAddress()));
        return res;
    }

    /** Called by the workflow engine for each new instance and each change of its status. */
    public void setProcessInstance(GJaxbInstanceInfo info) {
        instances.put(info.getProcessInstanceId(), info);
    }

    /** Called by the workflow engine for each message an instance receives. */
    public void addExchange(String processInstanceId, String message) {
        exchanges.computeIfAbsent(processInstanceId, k -> new CopyOnWriteArrayList<String>()).add(message);
    }

    /** Called by the workflow engine when an instance is deleted. */
    public void removeProcessInstance(String processInstanceId) {
        instances.remove(processInstanceId);
        exchanges.remove(processInstanceId);
    }
}
