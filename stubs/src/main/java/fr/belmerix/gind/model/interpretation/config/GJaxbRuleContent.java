/* Stand-in for the body of a CEP rule or of a machine-learning configuration: its text and elements are kept as they are. */
package fr.belmerix.gind.model.interpretation.config;

import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlMixed;

import java.util.ArrayList;
import java.util.List;

public class GJaxbRuleContent {

    @XmlMixed
    @XmlAnyElement
    protected List<Object> content;

    public List<Object> getContent() {
        if (content == null) {
            content = new ArrayList<Object>();
        }
        return content;
    }
}
