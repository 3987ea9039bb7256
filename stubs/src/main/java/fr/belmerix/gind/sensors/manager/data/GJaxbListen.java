/* Stand-in for the sensor manager's listen request: one event (a DOM element) for a data source. */
package fr.belmerix.gind.sensors.manager.data;

import org.w3c.dom.Element;

public class GJaxbListen extends SpaceBean {

    protected String dataSourceId;

    protected Payload payload;

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public Payload getPayload() {
        return payload;
    }

    public void setPayload(Payload payload) {
        this.payload = payload;
    }

    public static class Payload {

        protected Element any;

        public Element getAny() {
            return any;
        }

        public void setAny(Element any) {
            this.any = any;
        }
    }
}
