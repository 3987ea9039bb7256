/* Stand-in for the platform's event on the connection state of a data source: a plain JAXB-style bean. */
package fr.belmerix.gind.eventtype;

import javax.xml.datatype.XMLGregorianCalendar;

public class GJaxbDataSourceConnectionEvent {

    protected String dataSourceId;

    protected String dataSourceName;

    protected String provider;

    protected String state;

    protected String message;

    protected XMLGregorianCalendar lastValueDate;

    protected XMLGregorianCalendar since;

    protected String collaborationName;

    protected String knowledgeSpaceName;

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public XMLGregorianCalendar getLastValueDate() {
        return lastValueDate;
    }

    public void setLastValueDate(XMLGregorianCalendar lastValueDate) {
        this.lastValueDate = lastValueDate;
    }

    public XMLGregorianCalendar getSince() {
        return since;
    }

    public void setSince(XMLGregorianCalendar since) {
        this.since = since;
    }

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
}
