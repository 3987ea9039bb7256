/* Stand-in for the workflow engine's synchronous run request: a plain JAXB-style bean. */
package fr.belmerix.gind.process.instance;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

public class GJaxbRunSync {

    protected String collaborationName;

    protected String knowledgeSpaceName;

    protected GJaxbExecType executionType;

    protected InputData inputData;

    public String getCollaborationName() {
        return collaborationName;
    }

    public void setCollaborationName(String collaborationName) {
        this.collaborationName = collaborationName;
    }

    public String getKnowledgeSpaceName() {
        return knowledgeSpaceName;
    }

    public void setKnowledgeSpaceName(String knowledgeSpaceName) {
        this.knowledgeSpaceName = knowledgeSpaceName;
    }

    public GJaxbExecType getExecutionType() {
        return executionType;
    }

    public void setExecutionType(GJaxbExecType executionType) {
        this.executionType = executionType;
    }

    public InputData getInputData() {
        return inputData;
    }

    public void setInputData(InputData inputData) {
        this.inputData = inputData;
    }

    public static class InputData {

        protected List<Element> any;

        public List<Element> getAny() {
            if (any == null) {
                any = new ArrayList<Element>();
            }
            return any;
        }
    }
}
