/* Stand-in for the OWL/XML writer of the semantic converter. */
package fr.belmerix.gind.models.generic.modeler.utils.reasoner;

import java.util.List;

public class OwlMetaModelConverter extends AbstractMetaModelRdfConverter {

    @Override
    protected String write(List<Axiom> axioms) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Ontology xmlns=\"" + OWL + "\">\n");
        for (Axiom a : axioms) {
            String[] x = a.terms();
            switch (a.kind()) {
            case CLASS -> sb.append(" <Declaration><Class IRI=\"").append(escapeXml(x[0])).append("\"/></Declaration>\n")
                    .append(" <AnnotationAssertion><AnnotationProperty abbreviatedIRI=\"rdfs:label\"/><IRI>").append(escapeXml(x[0]))
                    .append("</IRI><Literal>").append(escapeXml(x[1])).append("</Literal></AnnotationAssertion>\n");
            case DATA_PROPERTY -> sb.append(" <Declaration><DataProperty IRI=\"").append(escapeXml(x[0])).append("\"/></Declaration>\n")
                    .append(" <DataPropertyDomain><DataProperty IRI=\"").append(escapeXml(x[0])).append("\"/><Class IRI=\"").append(escapeXml(x[1]))
                    .append("\"/></DataPropertyDomain>\n");
            case OBJECT_PROPERTY -> sb.append(" <Declaration><ObjectProperty IRI=\"").append(escapeXml(x[0])).append("\"/></Declaration>\n");
            case INDIVIDUAL -> sb.append(" <ClassAssertion><Class IRI=\"").append(escapeXml(x[1])).append("\"/><NamedIndividual IRI=\"")
                    .append(escapeXml(x[0])).append("\"/></ClassAssertion>\n");
            case DATA -> sb.append(" <DataPropertyAssertion><DataProperty IRI=\"").append(escapeXml(x[1])).append("\"/><NamedIndividual IRI=\"")
                    .append(escapeXml(x[0])).append("\"/><Literal>").append(escapeXml(x[2])).append("</Literal></DataPropertyAssertion>\n");
            case OBJECT -> sb.append(" <ObjectPropertyAssertion><ObjectProperty IRI=\"").append(escapeXml(x[1])).append("\"/><NamedIndividual IRI=\"")
                    .append(escapeXml(x[0])).append("\"/><NamedIndividual IRI=\"").append(escapeXml(x[2])).append("\"/></ObjectPropertyAssertion>\n");
            }
        }
        return sb.append("</Ontology>\n").toString();
    }
}
