/* Stand-in for the AI chatbot service's inventPositionFromTerritory response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

import java.util.ArrayList;
import java.util.List;

public class GJaxbInventPositionFromTerritoryResponse {

    protected List<Position> position;

    public List<Position> getPosition() {
        if (position == null) {
            position = new ArrayList<Position>();
        }
        return position;
    }

    public static class Position {

        protected String territoryId;

        protected double latitude;

        protected double longitude;

        public String getTerritoryId() {
            return territoryId;
        }

        public void setTerritoryId(String territoryId) {
            this.territoryId = territoryId;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
    }
}
