/* Stand-in for the Turtle writer of the semantic converter. */
package fr.belmerix.gind.models.generic.modeler.utils.reasoner;

import java.util.List;

public class TurtleMetaModelConverter extends AbstractMetaModelRdfConverter {

    @Override
    protected String write(List<Axiom> axioms) {
        StringBuilder sb = new StringBuilder();
        for (String[] t : triples(axioms)) {
            sb.append('<').append(t[0]).append("> <").append(t[1]).append("> ");
            if (t[3] != null) {
                sb.append('"').append(t[2].replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")).append('"');
            } else {
                sb.append('<').append(t[2]).append('>');
            }
            sb.append(" .\n");
        }
        return sb.toString();
    }
}
