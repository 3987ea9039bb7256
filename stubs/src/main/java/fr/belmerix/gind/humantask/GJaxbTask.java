/* Stand-in for the human task service task: a plain JAXB-style bean. */
package fr.belmerix.gind.humantask;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

public class GJaxbTask {

    protected GJaxbNode node;

    protected String deployedTaskId;

    protected String processInstanceId;

    protected PlansEdge plansEdge;

    public GJaxbNode getNode() {
        return node;
    }

    public void setNode(GJaxbNode node) {
        this.node = node;
    }

    public String getDeployedTaskId() {
        return deployedTaskId;
    }

    public void setDeployedTaskId(String deployedTaskId) {
        this.deployedTaskId = deployedTaskId;
    }

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public PlansEdge getPlansEdge() {
        return plansEdge;
    }

    public void setPlansEdge(PlansEdge plansEdge) {
        this.plansEdge = plansEdge;
    }

    public static class PlansEdge {

        protected GJaxbEdge edge;

        public GJaxbEdge getEdge() {
            return edge;
        }

        public void setEdge(GJaxbEdge edge) {
            this.edge = edge;
        }
    }
}
