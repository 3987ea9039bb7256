/*
 * Builds and runs a Dropwizard web application from a launcher Configuration. boot generates the
 * YAML config, optionally starts embedded MongoDB and Ollama containers, computes the public URL
 * and loads the XML application model; Dropwizard's initialize then adds a Jackson module and an
 * assets bundle. run registers OpenAPI, exception mappers, the REST resources (only when a model
 * was loaded), basic authentication, websocket servlets and CORS, and calls the subclass's doRun
 * before registering all resources. Static fields hold JVM-wide services (embedded MongoDB,
 * websocket command endpoint, human-task consumer) that stop releases, so boot must precede
 * initialize and run because both read conf and application.
 */
package fr.belmerix.gind.generic.application;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.belmerix.gind.application.model.GJaxbApplication;
import fr.belmerix.gind.commons.utils.RIOConstant;
import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.net.IPUtil;
import fr.belmerix.gind.commons.utils.net.IPUtil.TRANSPORT_PROTOCOL;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.uri.URIHelper;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.commons.utils.ws.StaticJettyServer;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.commons.utils.yaml.YMLConfigGenerator;
import fr.belmerix.gind.database.mongodb.embedded.EmbeddedMongoDb;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.consumer.NotificationConsumerWebService;
import fr.belmerix.gind.generic.application.auth.BasicAuthenticator;
import fr.belmerix.gind.generic.application.auth.BasicCredentialAuthFilter;
import fr.belmerix.gind.generic.application.auth.UserRoleAuthorizer;
import fr.belmerix.gind.generic.application.bundles.AssetsInterceptorBundle;
import fr.belmerix.gind.generic.application.bundles.modifier.ApplicationNameModifierResource;
import fr.belmerix.gind.generic.application.bundles.modifier.ExternalModifierResource;
import fr.belmerix.gind.generic.application.configuration.GenericConfiguration;
import fr.belmerix.gind.generic.application.soap.WebsocketCommandImpl;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.generic.application.utils.RestResourceManager;
import fr.belmerix.gind.generic.application.websocket.chat.ChatServerServlet;
import fr.belmerix.gind.generic.application.websocket.pubsub.PubSubServerServlet;
import fr.belmerix.gind.generic.application.websocket.sockjs.SockJSServerServlet;
import fr.belmerix.gind.gov.ai.chatbot.service.builder.model.ollama.OllamaContainerConfig;
import fr.belmerix.gind.gov.ai.chatbot.service.builder.model.ollama.OllamaManager;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.metamodel.GJaxbEdgeMetaModeling;
import fr.belmerix.gind.modeler.metamodel.GJaxbModelingEdgeViewDefinition;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;
import fr.belmerix.gind.models.generic.modeler.utils.svg.SVGGenerator;
import fr.belmerix.gind.rio.dw.resources.DWApplicationContextResource;
import fr.belmerix.gind.rio.dw.resources.FileResource;
import fr.belmerix.gind.rio.dw.resources.HumanTaskResource;
import fr.belmerix.gind.rio.dw.resources.StorageResource;
import fr.belmerix.gind.rio.dw.resources.gov.AIChatbotResource;
import fr.belmerix.gind.rio.dw.resources.gov.CoreResource;
import fr.belmerix.gind.rio.dw.resources.gov.MetaModelsResource;
import fr.belmerix.gind.rio.dw.resources.gov.ModelsResource;
import fr.belmerix.gind.rio.dw.resources.gov.Neo4JResource;
import fr.belmerix.gind.rio.dw.resources.gov.SystemResource;
import fr.belmerix.gind.websocket.command.WebsocketCommand;

import io.dropwizard.auth.AuthDynamicFeature;
import io.dropwizard.auth.AuthValueFactoryProvider;
import io.dropwizard.configuration.EnvironmentVariableSubstitutor;
import io.dropwizard.configuration.SubstitutingSourceProvider;
import io.dropwizard.core.Application;
import io.dropwizard.core.setup.Bootstrap;
import io.dropwizard.core.setup.Environment;
import io.dropwizard.jersey.jackson.JsonProcessingExceptionMapper;
import io.swagger.v3.jaxrs2.integration.resources.OpenApiResource;
import io.swagger.v3.oas.integration.SwaggerConfiguration;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.FilterRegistration;
import jakarta.servlet.ServletRegistration;
import jakarta.xml.ws.Endpoint;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Subclasses supply doRun to add their own resources and may override getName, getShortPath and
 * the application-context factory methods to change paths and context type.
 */
public abstract class DWApplicationService extends Application<GenericConfiguration> {

    private static Logger LOG = LoggerFactory.getLogger(DWApplicationService.class.getName());

    /**
     * Stays null until boot loads a model; when it is null, run registers none of the built-in
     * REST resources and no application context exists.
     */
    protected GJaxbApplication application = null;

    /**
     * Created only in boot and only when application is non-null, through the overridable
     * createApplicationContext.
     */
    protected ApplicationContext applicationContext = null;

    protected Configuration conf = null;

    protected URL ymlConfig = null;

    /**
     * Caller-supplied map that boot reads for "proxy-port" and "protocol"; generateJaxbApplication
     * writes the parsed model into it under "application", so the caller sees that entry.
     */
    protected Map<String, Object> context = new HashMap<String, Object>();

    private List<Class<?>> webSocketResources = new ArrayList<Class<?>>();

    /**
     * Becomes non-null on the first activatePubSubServerServlet call and then blocks a second
     * registration of the same servlet names.
     */
    private ServletRegistration.Dynamic pubSubWebsocket = null;

    /**
     * One embedded database per JVM, shared by all instances; startEmbeddedMongDB and
     * stopEmbeddedMongDB create and clear it.
     */
    private static EmbeddedMongoDb embeddedMongoDB = null;

    /**
     * Static, so the shared files are copied once per JVM even when several applications run in
     * the same process.
     */
    private static boolean SHARED_RESOURCES_LOADED = false;

    /**
     * Kept from run so that stop can shut down the admin and application servers; stop checks it
     * for null when run never happened.
     */
    private Environment environment = null;

    private RestResourceManager resourcesManager = null;

    protected AssetsInterceptorBundle interceptorBundle = null;

    /**
     * Created by the first run that finds "websocket-command-service-port"; it is passed to
     * MetaModelsResource, ModelsResource and the human-task notifier, which get null when that
     * property is absent.
     */
    protected static WebsocketCommand WEB_SOCKET_COMMAND = null;

    /**
     * JAX-WS endpoint that publishes WEB_SOCKET_COMMAND; stop unpublishes and clears it so a later
     * run can publish it again.
     */
    protected static Endpoint WEB_SOCKET_COMMAND_SERVER = null;

    protected SystemResource systemResource = null;

    protected HumanTaskResource humanTaskResource = null;

    protected CoreResource coreResource = null;

    protected MetaModelsResource metaModelsResource = null;

    protected ModelsResource modelsResource = null;

    protected AIChatbotResource aiChatbotResource = null;

    protected FileResource fileResource = null;

    protected DWApplicationContextResource contextResource = null;

    /**
     * Appended after "?" to applicationUrl, so it has effect only if it is set before boot.
     */
    private String queryPath = null;

    /**
     * Computed in boot from host, port, protocol, proxy port, name and short path; run only logs
     * it.
     */
    private String applicationUrl = null;

    /**
     * Static human-task notification consumer, created at most once per JVM by
     * createNotifierForHumanTaskEvent and cleared by stop.
     */
    protected static NotificationConsumerWebService HUMAN_TASK_CONSUMER = null;

    public DWApplicationService() throws Exception {
        this(new HashMap<String, Object>());
    }

    /**
     * The map is kept by reference, so entries added later by boot are visible to the caller.
     */
    public DWApplicationService(Map<String, Object> context) throws Exception {
        this.context = context;
    }

    public WebsocketCommand getWebsocketCommand() {
        return WEB_SOCKET_COMMAND;
    }

    protected void bootstrapLogging() {

    }

    @Override
    public String getName() {
        return "generic-application";
    }

    /**
     * With the default name this gives "/webjars/generic-application/generated/index.html", which
     * boot appends after "/" + name to form the public URL.
     */
    public String getShortPath() {
        return "/webjars/" + getName() + "/generated/index.html";
    }

    public String getRedirection() {
        return "";
    }

    public String getQueryPath() {
        return queryPath;
    }

    public void setQueryPath(String queryPath) {
        this.queryPath = queryPath;
    }

    /**
     * Steps run in order: store conf, generate the YAML file, start optional services, compute the
     * URL, then load the model; any checked exception is rethrown wrapped in UncheckedException.
     */
    public void boot(Configuration conf) throws Exception {
        try {
            this.conf = conf;
            this.ymlConfig = YMLConfigGenerator.generate(conf, getName());

            LOG.info("ymlConfig: " + ymlConfig);
            LOG.debug("ymlConfig exist: " + new File(ymlConfig.toURI()).exists());
            // Boolean.valueOf accepts "true" in any case, so any other text leaves embedded
            // MongoDB off.
            if (this.conf.getProperties().get("mongodb-database-embedded") != null
                    && Boolean.valueOf(this.conf.getProperties().get("mongodb-database-embedded").toString())) {
                LOG.info("Start embedded mongoDB");
                startEmbeddedMongDB(false, conf);
            }


            // The property is cast to String and must hold a JSON array of container
            // configurations; a blank value skips Ollama entirely.
            if (this.conf.getProperties().get("ollama") != null && !((String) this.conf.getProperties().get("ollama")).isBlank()) {
                List<OllamaContainerConfig> containerConfigs = OllamaContainerConfig.parse(new JSONArray((String) this.conf.getProperties().get("ollama")));
                OllamaManager.getInstance().addContainers(containerConfigs);
                OllamaManager.getInstance().startEmbeddedContainer();
            }

            // A null proxify means no proxy port is passed to createPrettyHost.
            Integer proxify = null;
            if (context.get("proxy-port") != null) {
                proxify = Integer.parseInt(context.get("proxy-port").toString());
            }
            // HTTP is the default unless the context names another protocol.
            TRANSPORT_PROTOCOL protocol = TRANSPORT_PROTOCOL.HTTP;
            if (context.get("protocol") != null) {
                protocol = TRANSPORT_PROTOCOL.fromString(context.get("protocol").toString());
            }
            // If createPrettyHost yields H, the default name gives
            // H/generic-application/webjars/generic-application/generated/index.html; wrapping it
            // in URI rejects malformed text with a URISyntaxException before anything is stored.
            applicationUrl = new URI(IPUtil.createPrettyHost(this.conf.getHost(), this.conf.getPort(), protocol, proxify) + "/" + getName()
                    + getShortPath()).toString();
            if (queryPath != null) {
                applicationUrl += "?" + queryPath;
            }


            // The context is created through the overridable factory and initialized only when a
            // model was found, so without a model applicationContext stays null.
            this.application = generateJaxbApplication(getName(), conf, context);
            if (application != null) {
                this.applicationContext = createApplicationContext();
                initializeApplicationContext(applicationContext);
            }
        } catch (Exception e) {
            throw new UncheckedException(e);
        }
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public CoreResource getCoreResource() {
        return coreResource;
    }

    public ModelsResource getModelsResource() {
        return modelsResource;
    }

    public SystemResource getUserResource() {
        return systemResource;
    }

    public DWApplicationContextResource getContextResource() {
        return contextResource;
    }

    /**
     * Locates the model named by the "application" property and parses it. For a jar:
     * configuration URL the name is resolved against that URL; otherwise it is taken relative to
     * the canonical parent directory of the configuration file, e.g. a file
     * /opt/app/conf/launcher.xml with "Application.xml" gives /opt/app/conf/Application.xml.
     */
    public static GJaxbApplication generateJaxbApplication(String name, Configuration conf, Map<String, Object> context) throws Exception {
        URL applicationModel = null;
        if (conf.getUrl().toString().startsWith("jar:")) {
            applicationModel = URIHelper
                    .resolve(conf.getUrl().toURI(), (String) conf.getProperties().get("application"))
                    .toURL();
        } else {
            if (conf.getProperties().get("application") != null) {
                applicationModel = new File(new File(conf.getUrl().toURI()).getParentFile().getCanonicalFile(),
                        (String) conf.getProperties().get("application")).getCanonicalFile().toURI().toURL();
            }
        }

        GJaxbApplication application = null;
        if (applicationModel != null) {
            // Only file: URLs are read, so a model resolved inside a jar leaves the result null.
            if (applicationModel.getProtocol().equals("file")) {
                File appliFile = new File(applicationModel.toURI());
                // When the file is missing, the classpath resource
                // test/conf/generated/<name>/conf/Application.xml is used instead.
                if (!appliFile.exists()) {
                    applicationModel =
                            Thread.currentThread().getContextClassLoader().getResource("test/conf/generated/" + name + "/conf/Application.xml");
                }
                System.out.println("applicationModel: " + applicationModel);
                String bufferApplication = FileUtil.getContents(applicationModel.openStream());
                // Every "##application_name##" placeholder is replaced by the name before parsing,
                // so the unmarshalled model already carries the real name.
                bufferApplication = bufferApplication.replace("##application_name##", name);
                Document doc = DOMUtil.getInstance().parse(new ByteArrayInputStream(bufferApplication.getBytes()));
                application = XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbApplication.class);

                // Guarantees a non-null extensions container so callers can add extensions without
                // a null check.
                if (application.getExtensions() == null) {
                    application.setExtensions(new GJaxbApplication.Extensions());
                }
                context.put("application", application);
            }
        }
        return application;
    }

    public URL getYmlConfig() {
        return ymlConfig;
    }

    @Override
    public void initialize(Bootstrap<GenericConfiguration> bootstrap) {
        ObjectMapper mapper = bootstrap.getObjectMapper();
        mapper.registerModule(new GJaxbSerialierModule());
        bootstrap.setConfigurationSourceProvider(new SubstitutingSourceProvider(bootstrap.getConfigurationSourceProvider(),
                new EnvironmentVariableSubstitutor(false)));

        // Special case
        if (getName().equals("generic-application")) {
            // Serves classpath /META-INF/resources/webjars under /<name>/webjars, passing the
            // assets through the two modifiers; conf must already be set by boot or
            // setConfiguration because the external modifier receives it here.
            interceptorBundle = new AssetsInterceptorBundle("/META-INF/resources/webjars", "/generic-application/webjars",
                    new ExternalModifierResource(getName(), conf), new ApplicationNameModifierResource(getName()));
            bootstrap.addBundle(interceptorBundle);
        } else {
            interceptorBundle = new AssetsInterceptorBundle("/META-INF/resources/webjars", "/" + getName() + "/webjars",
                    new ExternalModifierResource(getName(), conf), new ApplicationNameModifierResource(getName()));
            bootstrap.addBundle(interceptorBundle);
        }


    }

    public GJaxbApplication getApplication() {
        return application;
    }

    public Configuration getConfiguration() {
        return conf;
    }

    public void setConfiguration(Configuration conf) {
        this.conf = conf;
    }

    public <T extends ApplicationContext> T createApplicationContext() throws Exception {
        ApplicationContext applicationContext = new ApplicationContext(this);
        return (T) applicationContext;
    }

    public <T extends ApplicationContext> void initializeApplicationContext(T applicationContext) throws Exception {
        applicationContext.setApplication(application);
        applicationContext.getApplication().setBuildDate((String) conf.getProperties().get("generation-date"));
    }

    @Override
    public void run(GenericConfiguration configuration, Environment env) throws Exception {
        this.environment = env;
        // OpenAPI scanning is limited to the resources package, and the document is served
        // pretty-printed.
        OpenAPI oas = new OpenAPI();
        Info info = new Info().title("R-IOSuite API").description("RESTful R-IOSuite Framework").termsOfService("https://product-site.example/")
                .contact(new Contact().email("support@product-site.example"));
        oas.info(info);

        SwaggerConfiguration oasConfig = new SwaggerConfiguration().openAPI(oas).prettyPrint(true)
                .resourcePackages(Stream.of("fr.belmerix.gind.rio.dw.resources").collect(Collectors.toSet()));
        env.jersey().register(new OpenApiResource().openApiConfiguration(oasConfig));
        System.out.println("rsc config: " + env.jersey().getResourceConfig());
        env.jersey().register(new RIOExceptionMapper());

        // The flag is set only after a successful copy, so a failed copy is attempted again by the
        // next run.
        if (!SHARED_RESOURCES_LOADED) {
            copySharedResources();
            SHARED_RESOURCES_LOADED = true;
        }

        // The websocket command endpoint is activated only if explicitly asked
        if (WEB_SOCKET_COMMAND == null && conf.getProperties().get("websocket-command-service-port") != null) {
            WEB_SOCKET_COMMAND = new WebsocketCommandImpl(conf.getPort());
            WEB_SOCKET_COMMAND_SERVER = StaticJettyServer.getInstance().publishJAXWSEndpoint(
                    SPIWebServicePrimitives.createAddress(TRANSPORT_PROTOCOL.HTTP, conf.getHost(),
                            Integer.parseInt((String) conf.getProperties().get("websocket-command-service-port")),
                            Integer.parseInt((String) conf.getProperties().get("proxy-port")), "/websocketCommandService"),
                    WEB_SOCKET_COMMAND);
            LOG.info("WebsocketCommandService started at: "
                    + SPIWebServicePrimitives.createAddress(TRANSPORT_PROTOCOL.HTTP, conf.getHost(),
                    Integer.parseInt((String) conf.getProperties().get("websocket-command-service-port")),
                    Integer.parseInt((String) conf.getProperties().get("proxy-port")), "/websocketCommandService"));
        }

        // Resources are only collected here; registration happens later in registerAllResources,
        // which lets doRun add its own resources first.
        resourcesManager = new RestResourceManager(env);
        // Without a model none of these resources exist and systemResource stays null when it is
        // handed to BasicAuthenticator below.
        if (application != null) {
            this.fileResource = new FileResource(getName());
            resourcesManager.addResource(fileResource);
            resourcesManager.addResource(new StorageResource(conf));
            this.coreResource = new CoreResource(conf);
            // Construction order matters: ModelsResource needs metaModelsResource,
            // HumanTaskResource needs modelsResource, DWApplicationContextResource needs
            // coreResource and AIChatbotResource needs fileResource.
            this.metaModelsResource = new MetaModelsResource(conf, WEB_SOCKET_COMMAND);
            resourcesManager.addResource(new Neo4JResource(conf));
            resourcesManager.addResource(coreResource);
            this.modelsResource = new ModelsResource(conf, WEB_SOCKET_COMMAND, metaModelsResource);
            resourcesManager.addResource(modelsResource);
            resourcesManager.addResource(metaModelsResource);
            this.contextResource = new DWApplicationContextResource(this, applicationContext, conf, coreResource);
            resourcesManager.addResource(contextResource);
            this.systemResource = new SystemResource(applicationContext, conf);
            resourcesManager.addResource(systemResource);
            this.humanTaskResource = new HumanTaskResource(conf, modelsResource);
            resourcesManager.addResource(humanTaskResource);

            this.aiChatbotResource = new AIChatbotResource(conf, fileResource);
            resourcesManager.addResource(aiChatbotResource);
        }
        // The true flag makes JSON parsing errors return their details in the response.
        env.jersey().register(new JsonProcessingExceptionMapper(true));
        env.jersey().register(MultiPartFeature.class);
        env.healthChecks().register("dummy", new DummyHealthCheck());
        // Enables @RolesAllowed checks, with roles decided by UserRoleAuthorizer for the
        // authenticated DWUser.
        env.jersey().register(RolesAllowedDynamicFeature.class);
        // HTTP basic credentials are checked by BasicAuthenticator, which works against
        // systemResource.
        env.jersey().register(new AuthDynamicFeature(
                new BasicCredentialAuthFilter.Builder<DWUser>().setAuthenticator(new BasicAuthenticator(systemResource))
                        .setAuthorizer(new UserRoleAuthorizer()).setRealm("SUPER SECRET STUFF").buildAuthFilter()));
        // Lets resource methods receive the authenticated DWUser as an injected parameter.
        env.jersey().register(new AuthValueFactoryProvider.Binder(DWUser.class));

        // Installs Jetty's websocket server support on the application context before the
        // websocket servlets are added.
        env.getApplicationContext().addServletContainerInitializer(new JettyWebSocketServletContainerInitializer());

        // Enabling websocket/chat
        ServletRegistration.Dynamic websocket = env.servlets().addServlet("ws_chat", new ChatServerServlet());
        // Async support is enabled on the chat servlet, which answers every path under /ws/chat/.
        websocket.setAsyncSupported(true);
        websocket.addMapping("/ws/chat/*");

        // Perform initialization webservice deployment
        doRun(configuration, env, resourcesManager);
        resourcesManager.registerAllResources();
        // The human-task notifier starts only when its port property is set.
        if (conf.getProperties().get("humantask-event-notifier-port") != null) {
            createNotifierForHumanTaskEvent();
        }

        // Support for CORS
        FilterRegistration.Dynamic cors = environment.servlets().addFilter("CORS", CrossOriginFilter.class);
        // Configure CORS parameters
        cors.setInitParameter("allowedOrigins", "*");
        cors.setInitParameter("Access-Control-Allow-Origin", "*");
        cors.setInitParameter("allowedMethods", "OPTIONS,GET,PUT,POST,DELETE,HEAD");
        cors.setInitParameter("allowCredentials", "false");
        cors.setInitParameter("allowedHeaders",
                "Cache-Control,If-Modified-Since,Pragma,Content-Type,Authorization,X-Requested-With,Content-Length,Accept,Origin");
        // Add URL mapping
        cors.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");

        LOG.info("\n\nApplication started at : \n\t" + applicationUrl + "\n\n");
    }

    public abstract void doRun(io.dropwizard.core.Configuration configuration, Environment env, RestResourceManager resourcesManager) throws Exception;

    /**
     * Idempotent: once a database exists, later calls do nothing and their testMode and conf are
     * ignored.
     */
    public static void startEmbeddedMongDB(boolean testMode, Configuration conf) throws Exception {
        if (embeddedMongoDB == null) {
            LOG.info("Start Embedded MongoDB");
            embeddedMongoDB = new EmbeddedMongoDb(conf);
            embeddedMongoDB.start(testMode);
        }
    }

    public RestResourceManager getResourcesManager() {
        return resourcesManager;
    }

    /**
     * Clearing the field lets a later startEmbeddedMongDB create a fresh database.
     */
    public static void stopEmbeddedMongDB() throws Exception {
        if (embeddedMongoDB != null) {
            LOG.info("Stop Embedded MongoDB");
            embeddedMongoDB.stop();
            embeddedMongoDB = null;
        }
    }

    /**
     * Adds the pub/sub servlet at /ws/pubsub/ and a SockJS servlet at /sockjs-node/; both are
     * guarded by pubSubWebsocket, so a repeated call registers nothing.
     */
    public void activatePubSubServerServlet(Environment environment) throws Exception {
        if (pubSubWebsocket == null) {
            pubSubWebsocket = environment.servlets().addServlet("ws_pubsub", new PubSubServerServlet());
            pubSubWebsocket.setAsyncSupported(true);
            pubSubWebsocket.addMapping("/ws/pubsub/*");

            // enabling SockJS support
            ServletRegistration.Dynamic websocket = environment.servlets().addServlet("ws_sockjs", new SockJSServerServlet());
            websocket.setAsyncSupported(true);
            websocket.addMapping("/sockjs-node/*");
        }
    }

    public void addWebSocketResources(Class<?> clazz) {
        this.webSocketResources.add(clazz);
    }

    /**
     * Stops the admin server, then the application server, then the JVM-wide services; each step
     * is null-checked, and the static fields are reset so a later run in the same process
     * recreates them.
     */
    public void stop() throws Exception {
        LOG.debug(getName() + "is going to stop.");
        if (environment != null && environment.getAdminContext() != null && environment.getAdminContext().getServer() != null) {
            environment.getAdminContext().getServer().stop();
            environment.getAdminContext().getServer().destroy();
        }
        if (environment != null && environment.getApplicationContext() != null && environment.getApplicationContext().getServer() != null) {
            environment.getApplicationContext().getServer().stop();
            environment.getApplicationContext().getServer().destroy();
        }

        if (WEB_SOCKET_COMMAND_SERVER != null) {
            StaticJettyServer.getInstance().unPublishJAXWSEndpoint(WEB_SOCKET_COMMAND_SERVER);
            WEB_SOCKET_COMMAND_SERVER.stop();
            WEB_SOCKET_COMMAND_SERVER = null;
        }

        if (ModelsResource.ASYNC_PUBLISH_EXTRACT_CONSUMER != null) {
            ModelsResource.ASYNC_PUBLISH_EXTRACT_CONSUMER.stop();
            ModelsResource.ASYNC_PUBLISH_EXTRACT_CONSUMER = null;
        }


        if (HUMAN_TASK_CONSUMER != null) {
            HUMAN_TASK_CONSUMER.stop();
            HUMAN_TASK_CONSUMER = null;
        }

        stopEmbeddedMongDB();
        OllamaManager.getInstance().stopEmbeddedContainer();

    }

    public String getApplicationUrl() {
        return applicationUrl;
    }

    /**
     * Runs at most once per JVM: it builds the client address from "humantask-event-notifier-port"
     * and "proxy-port", starts a consumer on all interfaces at that port, and subscribes to the
     * address in the "humantask" property only after the consumer has started.
     */
    private void createNotifierForHumanTaskEvent() throws Exception {
        if (HUMAN_TASK_CONSUMER == null) {
            String notifierClientAddress = SPIWebServicePrimitives.createAddress(TRANSPORT_PROTOCOL.HTTP, conf.getHost(),
                    Integer.parseInt((String) conf.getProperties().get("humantask-event-notifier-port")),
                    Integer.parseInt((String) conf.getProperties().get("proxy-port")), "/HumanTaskEventNotifierClient");
            AbstractNotifierClient notifier = new RIOHumanTaskNotifierClient(notifierClientAddress, WEB_SOCKET_COMMAND, getName());
            HUMAN_TASK_CONSUMER = new NotificationConsumerWebService();
            // The anonymous subclass fills the start parameters in its initializer; notifier is
            // captured because it is effectively final.
            HUMAN_TASK_CONSUMER.start(new HashMap<String, Object>() {
                {
                    put("host", "0.0.0.0");
                    put("port", conf.getProperties().get("humantask-event-notifier-port"));
                    put("serviceName", "HumanTaskEventNotifierClient");
                    put("notifierClient", notifier);
                }
            });
            notifier.subscribeOn((String) conf.getProperties().get("humantask"), null);

        }
    }

    /**
     * Writes the SVG for an edge under RESOURCES_FOLDER/edges_icons/[collaboration/][knowledge
     * space/]<type>.svg and records the web path as the edge's icon. If the friendly names are C,
     * K and T, the file is edges_icons/C/K/T.svg and the result is
     * "/##application_name##/webjars/resourcesFolder/edges_icons/C/K/T.svg". An existing file is
     * not rewritten, and an edge without a type is left unchanged and yields null.
     */
    public static String generateIcon(SVGGenerator svgGen, GJaxbRelation edge, String collaborationName, String knowledgeSpaceName) throws Exception {
        Document doc = svgGen.createSVGFromEdge(edge);
        String cn = "";
        // Each non-null name adds one directory level, so null names simply shorten the path.
        if (collaborationName != null) {
            cn += RegExpHelper.toRegexFriendlyName(collaborationName) + "/";
        }
        if (knowledgeSpaceName != null) {
            cn += RegExpHelper.toRegexFriendlyName(knowledgeSpaceName) + "/";
        }
        // Positionnement du nom de fichier
        File target = new File(RIOConstant.RESOURCES_FOLDER);
        target = new File(target, "edges_icons/" + cn);

        String webName = null;
        if (edge.getType() != null) {
            String fileName = RegExpHelper.toRegexFriendlyName(edge.getType().getLocalPart()) + ".svg";
            File svgFile = new File(target, fileName).getCanonicalFile();
            if (!svgFile.exists()) {
                target.mkdirs();
                svgFile.createNewFile();
                FileUtil.setContents(svgFile, XMLPrettyPrinter.print(doc));
            }
            // The placeholder stays in the returned path; the same "##application_name##" token is
            // what generateJaxbApplication replaces with the real name.
            webName = "/##application_name##/webjars/resourcesFolder/edges_icons/" + cn + fileName;

            // Set view definition
            if (!edge.isSetEdgeMetaModeling()) {
                edge.setEdgeMetaModeling(new GJaxbEdgeMetaModeling());
            }
            if (!edge.getEdgeMetaModeling().isSetModelingEdgeViewDefinition()) {
                edge.getEdgeMetaModeling().setModelingEdgeViewDefinition(new GJaxbModelingEdgeViewDefinition());
            }
            edge.getEdgeMetaModeling().getModelingEdgeViewDefinition().setIcon(webName);
        }
        return webName;
    }

    /**
     * Copies every regular file under META-INF/resources/webjars/app/share/ from the classpath
     * into RESOURCES_FOLDER, keeping the part of the path from "/share/", e.g.
     * .../app/share/img/a.png becomes RESOURCES_FOLDER/share/img/a.png; it throws when the
     * directory is not on the classpath.
     */
    public static void copySharedResources() throws Exception {
        File target = new File(RIOConstant.RESOURCES_FOLDER);
        String shareDirectory = "META-INF/resources/webjars/app/share/";
        URL root = Thread.currentThread().getContextClassLoader().getResource(shareDirectory);
        LOG.debug("root - " + root);
        if (root == null) {
            throw new Exception("Shared resources not found!!!");
        }
        Path myPath = null;
        if (root.getProtocol().equals("jar")) {
            LOG.debug("get mypath from jar");
            FileSystem fileSystem = null;
            // Reuses the zip file system already open for the jar; getFileSystem throws
            // FileSystemNotFoundException when none is open, and only then is a new one created.
            try {
                fileSystem = FileSystems.getFileSystem(root.toURI());
            } catch (FileSystemNotFoundException e) {
                fileSystem = FileSystems.newFileSystem(root.toURI(), Collections.<String, String>emptyMap());
            }
            // Inside a jar the directory is addressed by its entry path, not by the jar: URL.
            myPath = fileSystem.getPath(shareDirectory);
        } else {
            LOG.debug("get mypath from file");
            myPath = Paths.get(root.toURI());
        }

        // Files.walk descends recursively, and only regular files are kept, so directories are
        // created later from the file paths.
        List<URI> collect = Files.walk(myPath).filter(path -> Files.isRegularFile(path)).map(x -> x.toUri()).collect(Collectors.toList());
        for (URI shareFileInJar : collect) {
            // The cut starts at the first "/share/" in the URI, so an earlier "/share/" in the jar
            // or folder location would change the target path.
            String pathAndFileName = shareFileInJar.toString().substring(shareFileInJar.toString().indexOf("/share/"));
            LOG.debug("Copy share resource: " + pathAndFileName);
            File shareFileInFolder = new File(target, pathAndFileName);
            // Parent directories are created on demand, and FileOutputStream overwrites any file
            // already in the folder.
            shareFileInFolder.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(shareFileInFolder);
            FileUtil.copy(shareFileInJar.toURL().openStream(), out);
            out.close();
        }


    }

}
