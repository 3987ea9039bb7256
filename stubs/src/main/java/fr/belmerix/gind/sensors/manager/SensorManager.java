/* Stand-in for the sensor manager service's interface: the operations that the project calls. */
package fr.belmerix.gind.sensors.manager;

import fr.belmerix.gind.sensors.manager.data.*;
import fr.belmerix.gind.sensors.model.GJaxbSensorModel;

public interface SensorManager {

    GJaxbCreateSensorResponse createSensor(GJaxbCreateSensor req) throws Exception;

    GJaxbStartSensorResponse startSensor(GJaxbStartSensor req) throws Exception;

    GJaxbStopSensorResponse stopSensor(GJaxbStopSensor req) throws Exception;

    GJaxbDeleteSensorResponse deleteSensor(GJaxbDeleteSensor req) throws Exception;

    GJaxbSensorModel findSensorByInternalUrl(GJaxbFindSensorByInternalUrl req) throws Exception;

    GJaxbFindSensorByProtocolResponse findSensorByProtocol(GJaxbFindSensorByProtocol req) throws Exception;

    GJaxbFindSensorByTopicResponse findSensorByTopic(GJaxbFindSensorByTopic req) throws Exception;

    GJaxbGetSensorResponse getSensor(GJaxbGetSensor req) throws Exception;

    GJaxbGetSensorsResponse getSensors(GJaxbGetSensors req) throws Exception;

    GJaxbSetLockedResponse setLocked(GJaxbSetLocked req) throws Exception;

    GJaxbStartContinuousSignalOnJSONConnectorResponse startContinuousSignalOnJSONConnector(GJaxbStartContinuousSignalOnJSONConnector req) throws Exception;

    GJaxbPauseContinuousSignalOnJSONConnectorResponse pauseContinuousSignalOnJSONConnector(GJaxbPauseContinuousSignalOnJSONConnector req) throws Exception;

    GJaxbUpdateContinuousSignalOnJSONConnectorResponse updateContinuousSignalOnJSONConnector(GJaxbUpdateContinuousSignalOnJSONConnector req) throws Exception;

    GJaxbContinuousSignalIsStartedOnJSONConnectorResponse continuousSignalIsStartedOnJSONConnector(GJaxbContinuousSignalIsStartedOnJSONConnector req) throws Exception;

    GJaxbUpdateConfigOfSensorResponse updateConfigOfSensor(GJaxbUpdateConfigOfSensor req) throws Exception;

    GJaxbListenResponse listen(GJaxbListen req) throws Exception;

    GJaxbBackupTimeSeriesDBResponse backupTimeSeriesDB(GJaxbBackupTimeSeriesDB req) throws Exception;

    void restoreTimeSeriesDB(GJaxbRestoreTimeSeriesDB req) throws Exception;
}
