/* Stand-in for the JSON-LD writer of the semantic converter: one object per subject, in expanded form. */
package fr.belmerix.gind.models.generic.modeler.utils.reasoner;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonLdMetaModelConverter extends AbstractMetaModelRdfConverter {

    @Override
    protected String write(List<Axiom> axioms) {
        Map<String, JSONObject> subjects = new LinkedHashMap<String, JSONObject>();
        for (String[] t : triples(axioms)) {
            JSONObject s = subjects.computeIfAbsent(t[0], id -> new JSONObject().put("@id", id));
            if ((RDF + "type").equals(t[1])) {
                s.append("@type", t[2]);
            } else {
                s.append(t[1], t[3] != null ? new JSONObject().put("@value", t[2]) : new JSONObject().put("@id", t[2]));
            }
        }
        return new JSONArray(subjects.values()).toString(2);
    }
}
