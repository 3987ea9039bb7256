/* Stand-in for the sensor manager client: one in-memory sensor manager per address. Sensors are kept by space and node id and
   by internal url; listened events (XML) are kept per data source, are what the time-series backup zips, and go to the consumers
   subscribed (in the in-process registry) to the topics of the data source's sensor. */
package fr.belmerix.gind.sensors.manager;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.commons.utils.xml.XMLCompactPrinter;
import fr.belmerix.gind.event.cep.manager.CepRulesManagerNotifier;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.sensors.manager.data.*;
import fr.belmerix.gind.sensors.model.GJaxbSensorModel;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class SensorManagerClient implements SensorManager {

    private static final Map<String, SensorManagerClient> MANAGERS = new ConcurrentHashMap<String, SensorManagerClient>();

    private static final String TOPIC_NS = "http://fr.belmerix.gind/sensors";

    /** Names of the notification context entries that carry the event's space. */
    public static final QName COLLABORATION_NAME = new QName("http://www.gind.belmerix.fr", "collaborationName");

    public static final QName KNOWLEDGE_SPACE_NAME = new QName("http://www.gind.belmerix.fr", "knowledgeSpaceName");

    private final String address;

    /** space -> node id -> sensor */
    private final Map<String, Map<String, GJaxbSensorModel>> sensors = new HashMap<String, Map<String, GJaxbSensorModel>>();

    private final Map<String, GJaxbSensorModel> byUrl = new HashMap<String, GJaxbSensorModel>();

    /** space -> data source id -> events */
    private final Map<String, Map<String, List<String>>> events = new HashMap<String, Map<String, List<String>>>();

    /** space + data source id -> last signal given and its state */
    private final Map<String, GJaxbContinuousSignalInput> signals = new HashMap<String, GJaxbContinuousSignalInput>();

    private final Map<String, Boolean> started = new HashMap<String, Boolean>();

    private SensorManagerClient(String address) {
        this.address = address;
    }

    public static SensorManager createClient(String address) {
        return MANAGERS.computeIfAbsent(String.valueOf(address), SensorManagerClient::new);
    }

    private static String space(SpaceBean r) {
        return RegExpHelper.toRegexFriendlyName(r.getCollaborationName()) + "/" + RegExpHelper.toRegexFriendlyName(r.getKnowledgeSpaceName());
    }

    private Map<String, GJaxbSensorModel> sensorsOf(SpaceBean r) {
        return sensors.computeIfAbsent(space(r), s -> new LinkedHashMap<String, GJaxbSensorModel>());
    }

    private static String prop(GJaxbNode node, String name) {
        for (GJaxbProperty p : node.getProperty()) {
            if (name.equals(p.getName())) {
                return p.getValue();
            }
        }
        return null;
    }

    private GJaxbSensorModel byUrl(SensorUrlRequest req) throws Exception {
        GJaxbSensorModel m = byUrl.get(req.getUrl());
        if (m == null) {
            throw new Exception("No sensor at url: " + req.getUrl());
        }
        return m;
    }

    private static <T extends SensorModelResponse> T one(T resp, GJaxbSensorModel m) {
        resp.setSensorModel(m);
        return resp;
    }

    @Override
    public synchronized GJaxbCreateSensorResponse createSensor(GJaxbCreateSensor req) throws Exception {
        GJaxbNode node = req.getNode();
        if (node == null) {
            throw new Exception("createSensor needs a node");
        }
        if (node.getId() == null) {
            node.setId("sensor_" + UUID.randomUUID());
        }
        GJaxbSensorModel m = new GJaxbSensorModel();
        m.setNode(node);
        m.setName(prop(node, "name"));
        m.setInternalUrl(address + "/" + space(req) + "/" + RegExpHelper.toRegexFriendlyName(node.getId()));
        m.getTopicsProvided().add(new QName(TOPIC_NS, RegExpHelper.toRegexFriendlyName(node.getId()) + "_events"));
        m.setStatus(req.isStartSensor() ? "STARTED" : "STOPPED");
        GJaxbSensorModel old = sensorsOf(req).put(node.getId(), m);
        if (old != null) {
            byUrl.remove(old.getInternalUrl());
        }
        byUrl.put(m.getInternalUrl(), m);
        return one(new GJaxbCreateSensorResponse(), m);
    }

    @Override
    public synchronized GJaxbStartSensorResponse startSensor(GJaxbStartSensor req) throws Exception {
        GJaxbSensorModel m = byUrl(req);
        m.setStatus("STARTED");
        return one(new GJaxbStartSensorResponse(), m);
    }

    @Override
    public synchronized GJaxbStopSensorResponse stopSensor(GJaxbStopSensor req) throws Exception {
        GJaxbSensorModel m = byUrl(req);
        m.setStatus("STOPPED");
        return one(new GJaxbStopSensorResponse(), m);
    }

    @Override
    public synchronized GJaxbDeleteSensorResponse deleteSensor(GJaxbDeleteSensor req) throws Exception {
        GJaxbSensorModel m = byUrl(req);
        byUrl.remove(m.getInternalUrl());
        sensors.values().forEach(s -> s.values().remove(m));
        return one(new GJaxbDeleteSensorResponse(), m);
    }

    @Override
    public synchronized GJaxbSensorModel findSensorByInternalUrl(GJaxbFindSensorByInternalUrl req) {
        return byUrl.get(req.getUrl());
    }

    private static boolean matches(List<String> wanted, String value) {
        return wanted.isEmpty() || wanted.stream().anyMatch(w -> w.equalsIgnoreCase(value));
    }

    @Override
    public synchronized GJaxbFindSensorByProtocolResponse findSensorByProtocol(GJaxbFindSensorByProtocol req) {
        GJaxbFindSensorByProtocolResponse resp = new GJaxbFindSensorByProtocolResponse();
        for (GJaxbSensorModel m : sensorsOf(req).values()) {
            if (matches(req.getType(), prop(m.getNode(), "type")) && matches(req.getNature(), prop(m.getNode(), "nature"))) {
                resp.getSensorModel().add(m);
            }
        }
        return resp;
    }

    @Override
    public synchronized GJaxbFindSensorByTopicResponse findSensorByTopic(GJaxbFindSensorByTopic req) {
        GJaxbFindSensorByTopicResponse resp = new GJaxbFindSensorByTopicResponse();
        sensorsOf(req).values().stream().filter(m -> m.getTopicsProvided().contains(req.getTopic())).forEach(resp.getSensorModel()::add);
        return resp;
    }

    @Override
    public synchronized GJaxbGetSensorResponse getSensor(GJaxbGetSensor req) {
        return one(new GJaxbGetSensorResponse(), byUrl.get(req.getUrl()));
    }

    @Override
    public synchronized GJaxbGetSensorsResponse getSensors(GJaxbGetSensors req) {
        GJaxbGetSensorsResponse resp = new GJaxbGetSensorsResponse();
        resp.getSensorModel().addAll(sensorsOf(req).values());
        return resp;
    }

    @Override
    public synchronized GJaxbSetLockedResponse setLocked(GJaxbSetLocked req) throws Exception {
        GJaxbSensorModel m = byUrl(req);
        m.setLocked(Boolean.TRUE.equals(req.getLocked()));
        return one(new GJaxbSetLockedResponse(), m);
    }

    private <T extends ContinuousSignalOutputs> T signals(T resp, List<? extends SpaceBean> items, Boolean start, boolean update) {
        for (SpaceBean item : items) {
            String id = item instanceof GJaxbContinuousSignalInput in ? in.getDataSourceId() : ((GJaxbContinuousSignalOutput) item).getDataSourceId();
            String key = space(item) + "/" + id;
            if (update) {
                signals.put(key, (GJaxbContinuousSignalInput) item);
            }
            if (start != null) {
                started.put(key, start);
            }
            GJaxbContinuousSignalOutput out = new GJaxbContinuousSignalOutput();
            out.setCollaborationName(item.getCollaborationName());
            out.setKnowledgeSpaceName(item.getKnowledgeSpaceName());
            out.setDataSourceId(id);
            out.setStarted(Boolean.TRUE.equals(started.get(key)));
            resp.getContinuousSignalOutput().add(out);
        }
        return resp;
    }

    @Override
    public synchronized GJaxbStartContinuousSignalOnJSONConnectorResponse startContinuousSignalOnJSONConnector(GJaxbStartContinuousSignalOnJSONConnector req) {
        return signals(new GJaxbStartContinuousSignalOnJSONConnectorResponse(), req.getContinuousSignalInput(), true, true);
    }

    @Override
    public synchronized GJaxbPauseContinuousSignalOnJSONConnectorResponse pauseContinuousSignalOnJSONConnector(GJaxbPauseContinuousSignalOnJSONConnector req) {
        return signals(new GJaxbPauseContinuousSignalOnJSONConnectorResponse(), req.getContinuousSignalOutput(), false, false);
    }

    @Override
    public synchronized GJaxbUpdateContinuousSignalOnJSONConnectorResponse updateContinuousSignalOnJSONConnector(GJaxbUpdateContinuousSignalOnJSONConnector req) {
        return signals(new GJaxbUpdateContinuousSignalOnJSONConnectorResponse(), req.getContinuousSignalInput(), null, true);
    }

    @Override
    public synchronized GJaxbContinuousSignalIsStartedOnJSONConnectorResponse continuousSignalIsStartedOnJSONConnector(GJaxbContinuousSignalIsStartedOnJSONConnector req) {
        return signals(new GJaxbContinuousSignalIsStartedOnJSONConnectorResponse(), req.getContinuousSignalOutput(), null, false);
    }

    @Override
    public synchronized GJaxbUpdateConfigOfSensorResponse updateConfigOfSensor(GJaxbUpdateConfigOfSensor req) throws Exception {
        GJaxbNode node = req.getSensorModel() == null ? null : req.getSensorModel().getNode();
        GJaxbSensorModel m = node == null ? null : sensorsOf(req).get(node.getId());
        if (m == null) {
            throw new Exception("No sensor for node: " + (node == null ? null : node.getId()));
        }
        m.setNode(node);
        m.setName(prop(node, "name"));
        return one(new GJaxbUpdateConfigOfSensorResponse(), m);
    }

    @Override
    public synchronized GJaxbListenResponse listen(GJaxbListen req) throws Exception {
        if (req.getPayload() == null || req.getPayload().getAny() == null) {
            throw new Exception("listen needs a payload");
        }
        List<String> list = events.computeIfAbsent(space(req), s -> new LinkedHashMap<String, List<String>>()).computeIfAbsent(req.getDataSourceId(),
                s -> new ArrayList<String>());
        list.add(XMLCompactPrinter.print(req.getPayload().getAny()));
        GJaxbSensorModel m = sensorsOf(req).get(req.getDataSourceId());
        Document payload = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().newDocument();
        payload.appendChild(payload.importNode(req.getPayload().getAny(), true));
        Map<QName, String> context = new HashMap<QName, String>();
        context.put(COLLABORATION_NAME, req.getCollaborationName());
        context.put(KNOWLEDGE_SPACE_NAME, req.getKnowledgeSpaceName());
        // the in-process CEP engine handles every listened event: its observers get it with the event's space
        CepRulesManagerNotifier.notifyEvent(payload, context);
        if (m != null) {
            for (QName topic : m.getTopicsProvided()) {
                for (Object consumer : LocalRegistry.getInstance().findSubscribers(m.getInternalUrl(), topic)) {
                    if (consumer instanceof AbstractNotifierClient client) {
                        client.notify(WSNHelper.getInstance().createNotification(m.getInternalUrl(), null, topic, payload, context));
                    }
                }
            }
        }
        GJaxbListenResponse resp = new GJaxbListenResponse();
        resp.setEventCount(list.size());
        return resp;
    }

    @Override
    public synchronized GJaxbBackupTimeSeriesDBResponse backupTimeSeriesDB(GJaxbBackupTimeSeriesDB req) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, List<String>> e : events.getOrDefault(space(req), Map.of()).entrySet()) {
                for (int i = 0; i < e.getValue().size(); i++) {
                    zip.putNextEntry(new ZipEntry(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "/" + i + ".xml"));
                    zip.write(e.getValue().get(i).getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
            }
        }
        String name = "timeseries_" + space(req).replace('/', '_') + ".zip";
        GJaxbBackupTimeSeriesDBResponse resp = new GJaxbBackupTimeSeriesDBResponse();
        resp.getZip().add(new DataHandler(new DataSource() {
            public InputStream getInputStream() {
                return new ByteArrayInputStream(bytes.toByteArray());
            }

            public OutputStream getOutputStream() throws IOException {
                throw new IOException("read only");
            }

            public String getContentType() {
                return "application/zip";
            }

            public String getName() {
                return name;
            }
        }));
        return resp;
    }

    /** Replaces the events of the space by those of the zips, in order. */
    @Override
    public synchronized void restoreTimeSeriesDB(GJaxbRestoreTimeSeriesDB req) throws Exception {
        Map<String, List<String>> restored = new LinkedHashMap<String, List<String>>();
        for (DataHandler dh : req.getZip()) {
            try (ZipInputStream zip = new ZipInputStream(dh.getInputStream())) {
                for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                    int slash = e.getName().lastIndexOf('/');
                    if (!e.isDirectory() && slash > 0) {
                        String id = URLDecoder.decode(e.getName().substring(0, slash), StandardCharsets.UTF_8);
                        restored.computeIfAbsent(id, s -> new ArrayList<String>()).add(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            }
        }
        events.put(space(req), restored);
    }
}
