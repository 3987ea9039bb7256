/* Stand-in for the Vigicrues web API client: a station answers with the productions it was given, kept in the embedded MongoDB. */
package fr.belmerix.gind.forecast.provider;

import fr.belmerix.gind.commons.utils.date.LocalDateTimeHelper;
import fr.belmerix.gind.database.mongodb.embedded.EmbeddedMongoDb;
import fr.belmerix.gind.event.interpretation.forecast.ForecastSnapshot;
import fr.belmerix.gind.storage.mongodb.StorageImpl;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

public class VigicruesClient {

    // The collection holding the productions given to the stations: {stationCode, producedAt, previsions: [{date, low,
    // central, high}]}.
    public static final String COLLECTION = "vigicruesProductions";

    // The forecast of one date: low, central and high values (the 10 %, 50 % and 90 % quantiles).
    public record Prevision(Instant date, double low, double central, double high) {
    }

    // A production of a station: when it was produced and its previsions.
    public record Production(Instant producedAt, List<Prevision> previsions) {
    }

    // The last production given to the station; an unknown station or an unreadable production fails as an unreachable
    // service would.
    public Production lastProduction(String stationCode) throws IOException {
        Document doc;
        try {
            doc = StorageImpl.createMongoClient(Map.of()).getDatabase(EmbeddedMongoDb.getDatabaseName()).getCollection(COLLECTION)
                    .find(Filters.eq("stationCode", stationCode)).sort(Sorts.descending("_id")).first();
        } catch (RuntimeException e) {
            throw new IOException("Vigicrues is not reachable: " + e.getMessage(), e);
        }
        if (doc == null) {
            throw new IOException("Vigicrues has no production for the station " + stationCode);
        }
        try {
            List<Prevision> previsions = new ArrayList<>();
            for (Document p : doc.getList("previsions", Document.class, List.of())) {
                double central = number(p, "central", number(p, "value", Double.NaN));
                previsions.add(new Prevision(instant(p.get("date")), number(p, "low", central), central, number(p, "high", central)));
            }
            if (previsions.isEmpty() || previsions.stream().anyMatch(p -> Double.isNaN(p.central()))) {
                throw new IllegalArgumentException("no prevision");
            }
            return new Production(instant(doc.get("producedAt")), previsions);
        } catch (RuntimeException e) {
            throw new IOException("Unexpected answer of Vigicrues for the station " + stationCode + ": " + e.getMessage(), e);
        }
    }

    // Each curve takes the value of its quantile, linear between the low (0.1), central (0.5) and high (0.9) values.
    public static ForecastSnapshot toSnapshot(Production production, String forecastId, String sensorId, String unit,
                                              Map<String, Double> curveQuantiles, ZoneId zone) {
        Map<String, List<ForecastSnapshot.Point>> curves = new LinkedHashMap<>();
        curveQuantiles.forEach((id, q) -> {
            List<ForecastSnapshot.Point> points = new ArrayList<>();
            for (Prevision p : production.previsions()) {
                double value = q <= 0.1 ? p.low() : q >= 0.9 ? p.high()
                        : q <= 0.5 ? (p.low() * (0.5 - q) + p.central() * (q - 0.1)) / 0.4
                        : (p.central() * (0.9 - q) + p.high() * (q - 0.5)) / 0.4;
                points.add(new ForecastSnapshot.Point(LocalDateTime.ofInstant(p.date(), zone), value));
            }
            curves.put(id, points);
        });
        return new ForecastSnapshot(forecastId, sensorId, LocalDateTime.ofInstant(production.producedAt(), zone), unit, curves);
    }

    private static double number(Document d, String key, double otherwise) {
        Object v = d.get(key);
        return v instanceof Number n ? n.doubleValue() : v instanceof String s && !s.isBlank() ? Double.parseDouble(s) : otherwise;
    }

    private static Instant instant(Object value) {
        if (value instanceof Date d) {
            return d.toInstant();
        }
        String text = String.valueOf(value);
        return text.endsWith("Z") ? Instant.parse(text) : LocalDateTimeHelper.parse(text).atZone(ZoneId.systemDefault()).toInstant();
    }
}
