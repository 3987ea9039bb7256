/* Stand-in for a sensor controller backup inside a game scenario; unknown elements are kept in `any`. */
package fr.belmerix.gind.sensors.controler.data;

import jakarta.activation.DataHandler;

import java.util.List;

public class GJaxbSensorControlerBackup {

    protected DatasetInfo datasetInfo;

    protected List<Object> any;

    public DatasetInfo getDatasetInfo() {
        return datasetInfo;
    }

    public void setDatasetInfo(DatasetInfo datasetInfo) {
        this.datasetInfo = datasetInfo;
    }

    public static class DatasetInfo {

        protected String name;

        protected DataHandler zip;

        protected String url;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public DataHandler getZip() {
            return zip;
        }

        public void setZip(DataHandler zip) {
            this.zip = zip;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
