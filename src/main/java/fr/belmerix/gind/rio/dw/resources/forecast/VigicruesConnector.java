package fr.belmerix.gind.rio.dw.resources.forecast;

import fr.belmerix.gind.commons.utils.date.UseCaseClock;
import fr.belmerix.gind.commons.utils.xml.XMLGregorianCalendarHelper;
import fr.belmerix.gind.event.interpretation.forecast.ForecastSnapshot;
import fr.belmerix.gind.eventtype.GJaxbDataSourceConnectionEvent;
import fr.belmerix.gind.forecast.provider.VigicruesClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.rio.dw.resources.gov.DataSourceConnectionStates;

import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects a forecast declared "connect"/"Vigicrues" to its Vigicrues station: the station is read on the polling
 * period of the forecast, each new production is converted to a snapshot and published to the forecast projection
 * service.
 *
 * While Vigicrues is unreachable or answers unexpectedly, nothing is published and the connection is reported as
 * FAILING until the station answers again.
 */
public class VigicruesConnector implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(VigicruesConnector.class.getName());

    /** Single-threaded → small scheduled jobs, interrogated every minute but called only on their period */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        // A daemon thread so the scheduler never keeps the JVM alive.
        Thread t = new Thread(r, "vigicrues-connector");
        t.setDaemon(true);
        return t;
    });

    /** The connectors of the forecasts, by collaboration, knowledge space and forecast id */
    private static final Map<String, VigicruesConnector> CONNECTORS = new HashMap<>();

    /** The scheduled poll of each connector, by the same key → cancelled when the forecast is disconnected */
    private static final Map<String, ScheduledFuture<?>> POLLS = new HashMap<>();

    private final String forecastId;
    private final String name;
    private final String collaborationName;
    private final String knowledgeSpaceName;
    private final String stationCode;
    private final String unit;
    private final Map<String, Double> curveQuantiles;
    private final long periodMinutes;
    private final VigicruesClient client;

    /** The production date of the last published snapshot → not republished */
    private Instant lastProduced = null;

    private Instant lastRead = null;
    private boolean failing = false;
    private boolean suspended = false;

    VigicruesConnector(String forecastId, String name, String collaborationName, String knowledgeSpaceName,
                       String stationCode, String unit, Map<String, Double> curveQuantiles,
                       long periodMinutes, VigicruesClient client) {
        this.forecastId = forecastId;
        this.name = name;
        this.collaborationName = collaborationName;
        this.knowledgeSpaceName = knowledgeSpaceName;
        this.stationCode = stationCode;
        this.unit = unit;
        this.curveQuantiles = curveQuantiles;
        this.periodMinutes = periodMinutes;
        this.client = client;
    }

    /**
     * Connects, reconfigures or disconnects the forecast according to its model → the same forecast always goes
     * through the same connector while its configuration does not change.
     */
    public static synchronized void apply(GJaxbNode forecast, String collaborationName, String knowledgeSpaceName) {
        String forecastId = Neo4JId.cleanId(forecast.getId());
        // Forecasts are keyed per collaboration and knowledge space, so one id can be connected in
        // several spaces.
        String key = collaborationName + "/" + knowledgeSpaceName + "/" + forecastId;
        String name = value(forecast, "name");
        if ("yes".equalsIgnoreCase(value(forecast, "connect")) && "Vigicrues".equalsIgnoreCase(value(forecast, "provider"))) {
            try {
                String stationCode = value(forecast, "station code");
                if (stationCode == null || stationCode.isBlank()) {
                    throw new IllegalArgumentException("no \"station code\"");
                }
                long period = 15L;
                String periodValue = value(forecast, "polling period (minutes)");
                if (periodValue != null && !periodValue.isBlank()) {
                    // The period is rounded to whole minutes with a minimum of 1, e.g. "0.4" gives
                    // 1 and "7.6" gives 8. Text that is not a number fails the connection.
                    period = Math.max(1L, Math.round(Double.parseDouble(periodValue)));
                }
                VigicruesConnector connector = new VigicruesConnector(forecastId, name, collaborationName, knowledgeSpaceName,
                        stationCode.trim(), value(forecast, "unit"),
                        ForecastProjectionService.quantiles(forecast), period, new VigicruesClient());
                VigicruesConnector running = CONNECTORS.get(key);
                // An unchanged connector keeps its lastProduced, so a resave of the model does not
                // republish.
                if (running != null && running.sameConfiguration(connector)) {
                    // Same configuration: the running poll keeps its memory (otherwise the last production would be
                    // published again)
                    return;
                }
                stop(key);
                CONNECTORS.put(key, connector);
                connector.report("CONNECTED", null);
                // The task runs every minute starting now, and run itself skips until the
                // forecast's period has elapsed. This shared single thread serves all stations, so
                // a slow read delays the others.
                POLLS.put(key, SCHEDULER.scheduleWithFixedDelay(connector, 0L, 1L, TimeUnit.MINUTES));
                LOG.info("Forecast \"{}\" connected to Vigicrues station {} (every {} min)", name, stationCode, period);
            } catch (Exception e) {
                // Not connected: any running poll stops and the failure is reported
                stop(key);
                LOG.error("Forecast \"{}\" not connected to Vigicrues: {}", name, e.getMessage());
                report(forecastId, name, collaborationName, knowledgeSpaceName, "FAILING",
                        "not connected: " + e.getMessage(), null, Instant.now());
            }
            return;
        }
        if (stop(key)) {
            LOG.info("Forecast \"{}\" disconnected from Vigicrues", name);
            report(forecastId, name, collaborationName, knowledgeSpaceName, "DISCONNECTED", null, null, Instant.now());
        }
    }

    /**
     * Callers must hold the class lock, because the maps are plain HashMaps.
     */
    private static boolean stop(String key) {
        CONNECTORS.remove(key);
        ScheduledFuture<?> poll = POLLS.remove(key);
        if (poll != null) {
            // A poll in progress is not interrupted
            poll.cancel(false);
            return true;
        }
        return false;
    }

    @Override
    public void run() {
        try {
            // Checked before the period test, so a moved clock suspends even between reads.
            if (!UseCaseClock.state(collaborationName, knowledgeSpaceName).isServerTime()) {
                // The clock of the use case has been moved: the live forecasts would not match it → the poll pauses
                if (!suspended) {
                    LOG.info("Vigicrues station {} suspended: the clock of the use case is not at the server time",
                            stationCode);
                    suspended = true;
                    report("SUSPENDED", "the clock of the use case is not at the server time");
                }
                return;
            }
            if (suspended) {
                LOG.info("Vigicrues station {} resumed: the clock of the use case is back at the server time", stationCode);
                suspended = false;
                // Both are cleared so that the first production after resuming is read and
                // published again.
                lastProduced = null;
                // So that the station is re-read right now
                lastRead = null;
            }
            ForecastProjectionService service = ForecastProjectionService.get();
            if (service == null) {
                // The service is not registered yet: retried at the next turn
                LOG.debug("Vigicrues station {}: forecast projection service not registered yet", stationCode);
                return;
            }
            Instant now = Instant.now();
            // The period counts from the start of the previous read, whether it succeeded or
            // failed, so a failing station is retried once per period.
            if (lastRead != null && now.isBefore(lastRead.plus(periodMinutes, ChronoUnit.MINUTES))) {
                // The polling period of this forecast has not elapsed yet
                return;
            }
            lastRead = now;
            VigicruesClient.Production production = client.lastProduction(stationCode);
            if (failing) {
                LOG.info("Vigicrues station {} answers again", stationCode);
                failing = false;
            }
            // This compares with equals, so a null lastProduced always publishes.
            if (production.producedAt().equals(lastProduced)) {
                // The station has not produced anything new → nothing to publish
                report("CONNECTED", null);
                return;
            }
            ForecastSnapshot snapshot = VigicruesClient.toSnapshot(production, forecastId, null, unit,
                    curveQuantiles, ZoneId.systemDefault());
            service.publishSnapshot(collaborationName, knowledgeSpaceName, snapshot);
            // Updated only after a successful publish, so a failed publish is retried at the next
            // read.
            lastProduced = production.producedAt();
            LOG.info("Forecast \"{}\": Vigicrues forecast produced at {} published ({} hours)",
                    name, snapshot.getIssuedAt(), production.previsions().size());
            report("CONNECTED", null);
        } catch (Exception e) {
            if (!failing) {
                LOG.error("Vigicrues station {} unreachable or changed, no forecast published until it answers again: {}",
                        stationCode, e.getMessage());
                failing = true;
                report("FAILING", e.getMessage());
            } else {
                LOG.debug("Vigicrues station {} still failing: {}", stationCode, e.getMessage());
            }
        } catch (Throwable t) {
            // A raw failure must never kill the scheduler: the station is only read again on the next period
            LOG.error("Vigicrues station {}: {}", stationCode, t.getMessage(), t);
        }
    }

    /** Reports a change of state, or, while connected, a new production */
    private void report(String state, String message) {
        // A new state always reports. The same CONNECTED state reports again only when
        // lastProduced has moved on.
        if (!state.equals(this.state)) {
            this.state = state;
            this.stateSince = Instant.now();
        } else if (!"CONNECTED".equals(state) || Objects.equals(lastReported, lastProduced)) {
            // Same state, and no new production to report
            return;
        }
        lastReported = lastProduced;
        report(forecastId, name, collaborationName, knowledgeSpaceName, state, message,
                lastProduced, stateSince);
    }

    /** Publishes the state of the connection of the forecast to its collaboration */
    private static void report(String forecastId, String name, String collaborationName, String knowledgeSpaceName,
                        String state, String message, Instant lastValue, Instant since) {
        try {
            GJaxbDataSourceConnectionEvent event =
                    new GJaxbDataSourceConnectionEvent();
            event.setDataSourceId(forecastId);
            event.setDataSourceName(name);
            event.setProvider("Vigicrues");
            event.setState(state);
            event.setMessage(message);
            if (lastValue != null) {
                event.setLastValueDate(XMLGregorianCalendarHelper.getInstance()
                        .getNewCalendar(Date.from(lastValue)));
            }
            event.setSince(XMLGregorianCalendarHelper.getInstance()
                    .getNewCalendar(Date.from(since)));
            event.setCollaborationName(collaborationName);
            event.setKnowledgeSpaceName(knowledgeSpaceName);
            DataSourceConnectionStates.publish(event);
        } catch (Throwable e) {
            // The report must never stop the poll
            LOG.debug("State of the connection of the forecast {} not reported: {}", forecastId, e.getMessage());
        }
    }

    /** The last reported state, since when it holds, and the production date last reported */
    private String state = null;
    private Instant stateSince = null;
    private Instant lastReported = null;

    /**
     * The name is not compared, so renaming keeps the running connector and its reports under the
     * old name.
     */
    private boolean sameConfiguration(VigicruesConnector other) {
        return forecastId.equals(other.forecastId)
                && stationCode.equals(other.stationCode)
                && Objects.equals(unit, other.unit)
                && curveQuantiles.equals(other.curveQuantiles)
                && periodMinutes == other.periodMinutes;
    }

    private static String value(GJaxbNode node, String name) {
        GJaxbProperty p = GenericModelHelper.findProperty(name, node.getProperty());
        return p == null ? null : p.getValue();
    }
}
