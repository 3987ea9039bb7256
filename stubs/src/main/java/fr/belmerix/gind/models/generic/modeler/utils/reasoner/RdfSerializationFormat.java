/* Stand-in for the semantic export formats, with the file extension of each. */
package fr.belmerix.gind.models.generic.modeler.utils.reasoner;

public enum RdfSerializationFormat {
    OWL_XML("owl"), TURTLE("ttl"), JSON_LD("jsonld");

    private final String extension;

    RdfSerializationFormat(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }
}
