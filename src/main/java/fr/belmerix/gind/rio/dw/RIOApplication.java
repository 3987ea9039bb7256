/*
 * Launches and wires the gateway. main picks the settings URL, loadConfiguration turns it into a
 * launcher Configuration, and start boots a RIOApplication on it and runs the Dropwizard server
 * command. doRun, overriding DWApplicationService, collects the REST resources and starts the SOAP
 * notification consumers and callback hosts they depend on, using ports read from the settings by
 * key. Each consumer or host started through the private start and publish helpers is kept in
 * started, and stop shuts these down before the trajectory service and the inherited shutdown.
 */
package fr.belmerix.gind.rio.dw;

import fr.belmerix.gind.commons.utils.net.IPUtil.TRANSPORT_PROTOCOL;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.consumer.NotificationConsumerWebService;
import fr.belmerix.gind.generic.application.DWApplicationService;
import fr.belmerix.gind.generic.application.resources.DefaultResource;
import fr.belmerix.gind.generic.application.utils.RestResourceManager;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.rio.dw.resources.IndoorPedestrianNetworkResource;
import fr.belmerix.gind.rio.dw.resources.InterpretationResource;
import fr.belmerix.gind.rio.dw.resources.KnowledgeConsolidationResource;
import fr.belmerix.gind.rio.dw.resources.OnlyGetResource;
import fr.belmerix.gind.rio.dw.resources.Person3DModelResource;
import fr.belmerix.gind.rio.dw.resources.Site3DModelResource;
import fr.belmerix.gind.rio.dw.resources.UserResource;
import fr.belmerix.gind.rio.dw.resources.chat.ChatResource;
import fr.belmerix.gind.rio.dw.resources.extrapolation.TrajectoryExtrapolationResource;
import fr.belmerix.gind.rio.dw.resources.extrapolation.TrajectoryExtrapolationService;
import fr.belmerix.gind.rio.dw.resources.forecast.ForecastProjectionResource;
import fr.belmerix.gind.rio.dw.resources.gov.CampaignResource;
import fr.belmerix.gind.rio.dw.resources.gov.CollaborationResource;
import fr.belmerix.gind.rio.dw.resources.gov.DataSourceConnections;
import fr.belmerix.gind.rio.dw.resources.gov.InterpretationRulesResource;
import fr.belmerix.gind.rio.dw.resources.gov.ProcessResource;
import fr.belmerix.gind.rio.dw.resources.gov.ProjectResource;
import fr.belmerix.gind.rio.dw.resources.gov.SemanticResource;
import fr.belmerix.gind.rio.dw.resources.gov.SensorManagerResource;
import fr.belmerix.gind.rio.dw.resources.gov.SolutionResource;
import fr.belmerix.gind.standins.web.WebStandIns;
import fr.belmerix.gind.rio.dw.resources.wstopics.campaign.CampaignNotifierClient;
import fr.belmerix.gind.rio.dw.resources.wstopics.monitoring.MonitoringProcessExchangeNotifierClient;
import fr.belmerix.gind.rio.dw.resources.wstopics.monitoring.MonitoringProcessInstanceEventNotifierClient;
import fr.belmerix.gind.rio.dw.resources.wstopics.process.ProcessDeployerNotifierClient;
import fr.belmerix.gind.rio.dw.resources.wstopics.process.ProcessResponseASyncCallBackSOAPImpl;
import fr.belmerix.gind.rio.dw.resources.wstopics.solution.SolutionASyncCallBackSOAPImpl;
import fr.belmerix.gind.sensors.manager.SensorEventsNotifierClient;

import io.dropwizard.core.setup.Environment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

/**
 * The start of the gateway: reads the settings file (rio.properties on the classpath, or the file
 * given as first argument), boots the application and runs Dropwizard's server on the yml that the
 * boot generated. Its doRun creates the resources and handlers that nothing else creates.
 */
public class RIOApplication extends DWApplicationService {

    /** The notification consumers and callback hosts started by doRun, stopped by stop. */
    private final List<SPIWebServicePrimitives> started = new ArrayList<SPIWebServicePrimitives>();

    public RIOApplication() throws Exception {
        super();
    }

    /**
     * Each key of the file is copied as a String into conf's properties and then into its object
     * map; host and port are also set directly. For example, port=8080 gives port 8080, while a
     * missing or non-numeric port makes parseInt throw NumberFormatException.
     */
    public static Configuration loadConfiguration(URL settings) throws Exception {
        Properties props = new Properties();
        try (InputStream in = settings.openStream()) {
            props.load(in);
        }
        Configuration conf = new Configuration();
        conf.setUrl(settings);
        props.stringPropertyNames().forEach(k -> conf.getProperties().put(k, props.getProperty(k)));
        conf.getMapObjects().putAll(conf.getProperties());
        conf.setHost(props.getProperty("host"));
        conf.setPort(Integer.parseInt(props.getProperty("port")));
        return conf;
    }

    public static RIOApplication start(Configuration conf) throws Exception {
        // the stand-ins of the outside web services (stubs/), when the settings give them a port
        WebStandIns.start(conf.getProperties());
        // The instance is booted on conf before run, because run is given the path of getYmlConfig
        // as the argument of Dropwizard's server command.
        RIOApplication app = new RIOApplication();
        app.boot(conf);
        app.run("server", new File(app.getYmlConfig().toURI()).getPath());
        return app;
    }

    /**
     * Builds an HTTP address for serviceName on the configured host from two settings, the port
     * under portKey and proxy-port. Both are parsed from the String values loadConfiguration
     * stored, so a missing key throws NumberFormatException.
     */
    private String address(String portKey, String serviceName) {
        return SPIWebServicePrimitives.createAddress(TRANSPORT_PROTOCOL.HTTP, conf.getHost(), Integer.parseInt((String) conf.getProperties().get(portKey)),
                Integer.parseInt((String) conf.getProperties().get("proxy-port")), "/" + serviceName);
    }

    /** Starts a notification consumer for a notifier client, as createNotifierForHumanTaskEvent does. */
    private NotificationConsumerWebService start(NotificationConsumerWebService consumer, String portKey, String serviceName, AbstractNotifierClient notifier) throws Exception {
        // The consumer listens on all interfaces, at the port stored under portKey, with notifier
        // as its notifierClient. Recording it in started is what lets stop shut it down.
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("host", "0.0.0.0");
        context.put("port", conf.getProperties().get(portKey));
        context.put("serviceName", serviceName);
        context.put("notifierClient", notifier);
        consumer.start(context);
        started.add(consumer);
        return consumer;
    }

    /** Publishes a callback implementation at its address, as ModelsResource does for its own. */
    private void publish(String portKey, String serviceName, Object implementation) throws Exception {
        // The implementation is registered from onInit under serviceName. Unlike the consumers,
        // this host binds to the configured host.
        SPIWebServicePrimitives host = new SPIWebServicePrimitives() {
            @Override
            public void onInit(Map<String, Object> context) throws RuntimeException {
                registerWSImplementation(serviceName, implementation);
            }
        };
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("host", conf.getHost());
        context.put("port", conf.getProperties().get(portKey));
        host.start(context);
        started.add(host);
    }

    @Override
    public void doRun(io.dropwizard.core.Configuration configuration, Environment env, RestResourceManager resourcesManager) throws Exception {
        // The pubsub servlet is activated before any resource is built. Resources are only
        // collected here; they reach Jersey when registerAllResources is called on the manager.
        activatePubSubServerServlet(env);
        resourcesManager.addResource(new DefaultResource());
        resourcesManager.addResource(new IndoorPedestrianNetworkResource());
        resourcesManager.addResource(new InterpretationResource());
        resourcesManager.addResource(new KnowledgeConsolidationResource(modelsResource, aiChatbotResource));
        resourcesManager.addResource(new OnlyGetResource(conf, modelsResource, humanTaskResource, systemResource));
        resourcesManager.addResource(new Site3DModelResource(conf, systemResource));
        resourcesManager.addResource(new ChatResource(conf, coreResource, systemResource, WEB_SOCKET_COMMAND));
        resourcesManager.addResource(new TrajectoryExtrapolationResource(coreResource.getCoreClient(), WEB_SOCKET_COMMAND));
        resourcesManager.addResource(new ForecastProjectionResource(conf, coreResource, modelsResource, systemResource, metaModelsResource, WEB_SOCKET_COMMAND));
        resourcesManager.addResource(new CampaignResource(conf, coreResource));
        DataSourceConnections.init((String) conf.getProperties().get("sensor-manager-server"));
        resourcesManager.addResource(new UserResource(applicationContext, conf, coreResource));
        resourcesManager.addResource(new CollaborationResource(applicationContext, conf, coreResource, modelsResource));
        new CampaignNotifierClient(new URL((String) conf.getProperties().get("campaign-manager")), new URL(address("campaign-event-notifier-port", "CampaignNotifierClient")), WEB_SOCKET_COMMAND);

        InterpretationRulesResource interpretationRules = new InterpretationRulesResource(conf);
        resourcesManager.addResource(interpretationRules);
        // The same sensor notifier is the consumer's notifier client and is also handed to
        // SensorManagerResource, which receives the started consumer as well.
        SensorEventsNotifierClient sensorEvents = new SensorEventsNotifierClient(address("sensor-event-notifier-port", "SensorEventsNotifierClient"), WEB_SOCKET_COMMAND);
        SensorManagerResource sensorManager = new SensorManagerResource(conf, fileResource,
                start(new NotificationConsumerWebService(), "sensor-event-notifier-port", "SensorEventsNotifierClient", sensorEvents), sensorEvents, WEB_SOCKET_COMMAND);
        resourcesManager.addResource(sensorManager);

        // Process, Project and Solution need each other: Process is built without its project.
        GJaxbEffectiveMetaModel processMetaModel = EffectiveMetaModelPluginManager.getInstance().getEffectiveMetaModelFromContainerByQNameMap()
                .get(new QName("http://fr.belmerix.gind/collaborative-model/process", "Process"));
        // The deployer and instance consumers are started here, before ProcessResource and
        // SolutionResource, which both receive these same two instances.
        NotificationConsumerWebService deployerConsumer = start(new NotificationConsumerWebService(), "process-deployer-notifier-port", "ProcessDeployerNotifierClient",
                new ProcessDeployerNotifierClient(address("process-deployer-notifier-port", "ProcessDeployerNotifierClient"), WEB_SOCKET_COMMAND));
        NotificationConsumerWebService instanceConsumer = start(new NotificationConsumerWebService(), "process-instance-event-notifier-port", "MonitoringProcessInstanceEventNotifierClient",
                new MonitoringProcessInstanceEventNotifierClient(address("process-instance-event-notifier-port", "MonitoringProcessInstanceEventNotifierClient"), WEB_SOCKET_COMMAND));
        // The exchange consumer is created unstarted because its notifier needs the
        // SolutionResource, which itself takes this consumer. The same instance is passed to both
        // resources now and started once solution exists.
        NotificationConsumerWebService monitoringConsumer = new NotificationConsumerWebService();
        // ProcessResource gets null for its project until setProject is called. processMetaModel
        // is the meta-model keyed by COLLABORATIVE_NAMESPACE plus "/" plus PROCESS_PACKAGE_NAME
        // and the name Process, and Map.get gives null when no such meta-model is loaded.
        ProcessResource process = new ProcessResource(conf, coreResource, modelsResource, null, processMetaModel, deployerConsumer, instanceConsumer, monitoringConsumer, fileResource);
        ProjectResource project = new ProjectResource(conf, getName(), systemResource, metaModelsResource, coreResource, modelsResource, process, sensorManager, interpretationRules,
                aiChatbotResource, applicationContext.getSystem());
        // Until this call process holds null as its project.
        process.setProject(project);
        SolutionResource solution = new SolutionResource(conf, coreResource, process, modelsResource, project, processMetaModel, deployerConsumer, instanceConsumer, monitoringConsumer,
                fileResource);
        start(monitoringConsumer, "process-exchange-notifier-port", "MonitoringProcessExchangeNotifierClient", new MonitoringProcessExchangeNotifierClient(
                address("process-exchange-notifier-port", "MonitoringProcessExchangeNotifierClient"), WEB_SOCKET_COMMAND, coreResource, modelsResource, systemResource, solution));
        // Both asynchronous callback services are built around WEB_SOCKET_COMMAND and published on
        // their own ports.
        publish("process-async-response-callback-port", "ProcessAsyncResponseCallBack", new ProcessResponseASyncCallBackSOAPImpl(WEB_SOCKET_COMMAND));
        publish("deduction-solution-async-response-callback-port", "DeductionAsyncResponseCallBack", new SolutionASyncCallBackSOAPImpl(WEB_SOCKET_COMMAND));
        // process, project and solution are added only after the cycle is closed and the
        // monitoring consumer is started.
        resourcesManager.addResource(process);
        resourcesManager.addResource(project);
        resourcesManager.addResource(solution);
        resourcesManager.addResource(new SemanticResource(conf, project, modelsResource));
        resourcesManager.addResource(new Person3DModelResource(conf, getName(), project));
    }

    @Override
    public void stop() throws Exception {
        // Stops consumers and hosts in the order they were started. An exception from one stop
        // leaves the later ones, the trajectory service and super.stop uncalled.
        for (SPIWebServicePrimitives s : started) {
            s.stop();
        }
        if (TrajectoryExtrapolationService.get() != null) {
            TrajectoryExtrapolationService.get().stop();
        }
        super.stop();
    }

    public static void main(String[] args) throws Exception {
        // A first argument is taken as a settings file path; otherwise rio.properties is read from
        // the classpath root. If that file is absent, getResource returns null and
        // loadConfiguration fails on it.
        URL settings = args.length > 0 ? new File(args[0]).toURI().toURL() : RIOApplication.class.getResource("/rio.properties");
        start(loadConfiguration(settings));
    }
}
