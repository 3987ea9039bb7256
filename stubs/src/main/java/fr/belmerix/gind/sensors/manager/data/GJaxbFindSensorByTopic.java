/* Stand-in for the sensor manager's findSensorByTopic request. */
package fr.belmerix.gind.sensors.manager.data;

import javax.xml.namespace.QName;

public class GJaxbFindSensorByTopic extends SpaceBean {

    protected QName topic;

    public QName getTopic() {
        return topic;
    }

    public void setTopic(QName topic) {
        this.topic = topic;
    }
}
