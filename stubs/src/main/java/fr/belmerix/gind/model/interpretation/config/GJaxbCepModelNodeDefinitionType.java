/* Stand-in for a node a CEP rule acts on: the model node referenced, the status and probability the rule gives it. */
package fr.belmerix.gind.model.interpretation.config;

public class GJaxbCepModelNodeDefinitionType {

    protected String referenceNodeId;

    protected String status;

    protected String probability;

    public String getReferenceNodeId() {
        return referenceNodeId;
    }

    public void setReferenceNodeId(String referenceNodeId) {
        this.referenceNodeId = referenceNodeId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProbability() {
        return probability;
    }

    public void setProbability(String probability) {
        this.probability = probability;
    }
}
