/* Stand-in for a known domain: its name and the names of its packages. */
package fr.belmerix.gind.modeler.metamodel;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class GJaxbDomainDefinition {

    protected String name;

    @XmlElement(name = "package")
    protected List<QName> _package;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<QName> getPackage() {
        if (_package == null) {
            _package = new ArrayList<QName>();
        }
        return _package;
    }
}
