/* Stand-in for the extraction query of the models governance service: the filter of an extraction, written as JSON. */
package fr.belmerix.gind.gov.core.util.query;

import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryStructure {

    public static final int TYPES = 0, RELATIONS = 1, STATUS = 2, EXCLUSION_STATUS = 3, LABELS = 4;

    private static final String[] PARTS = { "types", "relations", "status", "exclusionStatus", "labels" };

    // the QName strings of the node and relation types (empty: all), the status of which one is needed,
    // the excluded status and the labels that are all needed
    private final List<Set<String>> parts = new ArrayList<Set<String>>();

    public QueryStructure(List<?> types, List<?> relations, List<GJaxbStatusType> status, List<GJaxbStatusType> exclusionStatus, List<String> labels) {
        for (List<?> values : List.of(list(types), list(relations), list(status), list(exclusionStatus), list(labels))) {
            Set<String> part = new LinkedHashSet<String>();
            values.forEach(v -> part.add(v instanceof GJaxbStatusType ? ((GJaxbStatusType) v).name() : String.valueOf(v)));
            parts.add(part);
        }
    }

    private static List<?> list(List<?> values) {
        return values == null ? List.of() : values;
    }

    private Set<String> get(int part) {
        return parts.get(part);
    }

    public static String union(QueryStructure... queries) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < PARTS.length; i++) {
            Set<String> all = new LinkedHashSet<String>();
            for (QueryStructure q : queries) {
                all.addAll(q.get(i));
            }
            json.put(PARTS[i], new JSONArray(all));
        }
        return json.toString();
    }

    public static Set<String> read(String query, int part) {
        Set<String> values = new LinkedHashSet<String>();
        JSONArray array = query == null || query.isBlank() ? null : new JSONObject(query).optJSONArray(PARTS[part]);
        for (int i = 0; array != null && i < array.length(); i++) {
            values.add(array.getString(i));
        }
        return values;
    }
}
