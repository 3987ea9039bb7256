/* Stand-in for the websocket command request: a JSON result to push on a websocket topic. */
package fr.belmerix.gind.websocket.command.data;

public class GJaxbGetResult {

    protected String websocketId;

    protected String jsonResult;

    public String getWebsocketId() {
        return websocketId;
    }

    public void setWebsocketId(String websocketId) {
        this.websocketId = websocketId;
    }

    public String getJsonResult() {
        return jsonResult;
    }

    public void setJsonResult(String jsonResult) {
        this.jsonResult = jsonResult;
    }
}
