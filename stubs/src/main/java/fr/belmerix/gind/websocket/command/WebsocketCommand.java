/* Stand-in for the platform's websocket command service interface. */
package fr.belmerix.gind.websocket.command;

import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;

public interface WebsocketCommand {

    void getResult(GJaxbGetResult request);
}
