/* Stand-in for the platform's semantic converter: an effective meta-model becomes an ontology (concepts as classes, meta-properties as
   data properties, relations as object properties) and generic models become its individuals; each subclass writes one syntax. */
package fr.belmerix.gind.models.generic.modeler.utils.reasoner;

import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaModelPropertyType;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;

public abstract class AbstractMetaModelRdfConverter {

    public static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public static final String RDFS = "http://www.w3.org/2000/01/rdf-schema#";
    public static final String OWL = "http://www.w3.org/2002/07/owl#";
    public static final String INSTANCES = "http://fr.belmerix.gind/instances#";

    /** One axiom: its kind and its terms (IRIs, or a literal as the last term of a DATA assertion). */
    public record Axiom(Kind kind, String... terms) {
        @Override
        public boolean equals(Object o) {
            return o instanceof Axiom a && kind == a.kind && Arrays.equals(terms, a.terms);
        }

        @Override
        public int hashCode() {
            return 31 * kind.hashCode() + Arrays.hashCode(terms);
        }
    }

    public enum Kind {
        /** class IRI, label */
        CLASS,
        /** property IRI, domain class IRI */
        DATA_PROPERTY,
        /** property IRI */
        OBJECT_PROPERTY,
        /** individual IRI, class IRI */
        INDIVIDUAL,
        /** individual IRI, property IRI, literal */
        DATA,
        /** individual IRI, property IRI, individual IRI */
        OBJECT
    }

    private final Set<Axiom> concepts = new LinkedHashSet<Axiom>();

    private final Set<Axiom> instances = new LinkedHashSet<Axiom>();

    public void loadEffectiveMetaModelFromDocuments(Document... documents) throws Exception {
        for (Document doc : documents) {
            GJaxbEffectiveMetaModel mm = XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbEffectiveMetaModel.class);
            for (GJaxbEffectiveConceptType c : mm.getEffectiveConcept()) {
                concepts.add(new Axiom(Kind.CLASS, iri(c.getType()), c.getType().getLocalPart()));
                for (GJaxbMetaModelPropertyType p : c.getMetaProperty()) {
                    concepts.add(new Axiom(Kind.DATA_PROPERTY, property(c.getType(), p.getName()), iri(c.getType())));
                }
            }
            for (GJaxbRelation r : mm.getRelation()) {
                concepts.add(new Axiom(Kind.OBJECT_PROPERTY, iri(r.getType())));
            }
        }
    }

    public void loadInstanceModelsFromDocuments(List<Document> documents) throws Exception {
        for (Document doc : documents) {
            GJaxbGenericModel model = XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbGenericModel.class);
            for (GJaxbNode n : model.getNode()) {
                individual(n);
            }
            for (GJaxbEdge e : model.getEdge()) {
                if (e.getSource() != null && e.getTarget() != null && e.getType() != null) {
                    individual(e.getSource());
                    individual(e.getTarget());
                    instances.add(new Axiom(Kind.OBJECT, instance(e.getSource()), iri(e.getType()), instance(e.getTarget())));
                }
            }
        }
    }

    private void individual(GJaxbNode n) {
        if (n.getType() == null) {
            return;
        }
        instances.add(new Axiom(Kind.INDIVIDUAL, instance(n), iri(n.getType())));
        for (GJaxbProperty p : n.getProperty()) {
            if (p.getName() != null && p.getValue() != null) {
                instances.add(new Axiom(Kind.DATA, instance(n), property(n.getType(), p.getName()), p.getValue()));
            }
        }
    }

    public String writeConceptsToString() throws Exception {
        return write(new ArrayList<Axiom>(concepts));
    }

    public String writeInstancesToString() throws Exception {
        return write(new ArrayList<Axiom>(instances));
    }

    protected abstract String write(List<Axiom> axioms) throws Exception;

    /** The axioms as RDF triples {subject, predicate, object, "literal" or null}. */
    protected static List<String[]> triples(List<Axiom> axioms) {
        List<String[]> t = new ArrayList<String[]>();
        for (Axiom a : axioms) {
            String[] x = a.terms();
            switch (a.kind()) {
            case CLASS -> {
                t.add(new String[] { x[0], RDF + "type", OWL + "Class", null });
                t.add(new String[] { x[0], RDFS + "label", x[1], "literal" });
            }
            case DATA_PROPERTY -> {
                t.add(new String[] { x[0], RDF + "type", OWL + "DatatypeProperty", null });
                t.add(new String[] { x[0], RDFS + "domain", x[1], null });
            }
            case OBJECT_PROPERTY -> t.add(new String[] { x[0], RDF + "type", OWL + "ObjectProperty", null });
            case INDIVIDUAL -> {
                t.add(new String[] { x[0], RDF + "type", OWL + "NamedIndividual", null });
                t.add(new String[] { x[0], RDF + "type", x[1], null });
            }
            case DATA -> t.add(new String[] { x[0], x[1], x[2], "literal" });
            case OBJECT -> t.add(new String[] { x[0], x[1], x[2], null });
            }
        }
        return t;
    }

    protected static String iri(QName q) {
        String ns = q.getNamespaceURI() == null ? "" : q.getNamespaceURI();
        return ns + (ns.endsWith("/") || ns.endsWith("#") ? "" : "#") + q.getLocalPart();
    }

    private static String property(QName owner, String name) {
        return iri(new QName(owner.getNamespaceURI(), "property_" + URLEncoder.encode(name, StandardCharsets.UTF_8)));
    }

    private static String instance(GJaxbNode n) {
        return INSTANCES + URLEncoder.encode(n.getId(), StandardCharsets.UTF_8);
    }

    protected static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
