/* Stand-in for the GIS search statistic: how many concepts the query found and how many were received so far. */
package fr.belmerix.gind.gis.find_gis;

public class GJaxbStatisticType {

    protected int numberNodesFound;

    protected int numberNodesReceived;

    public int getNumberNodesFound() {
        return numberNodesFound;
    }

    public void setNumberNodesFound(int numberNodesFound) {
        this.numberNodesFound = numberNodesFound;
    }

    public int getNumberNodesReceived() {
        return numberNodesReceived;
    }

    public void setNumberNodesReceived(int numberNodesReceived) {
        this.numberNodesReceived = numberNodesReceived;
    }
}
