/* Stand-in for the platform's SOAP client: the request goes, in an envelope, to the implementation registered in-process at the address. */
package fr.belmerix.gind.transport.protocols.soap.handler;

import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;

import java.util.function.BiFunction;

import org.w3c.dom.Document;

public class SOAPSender {

    public SOAPSender() {
    }

    public SOAPSender(SOAPInterceptor[] interceptors) {
    }

    public Document sendSoapRequest(Document request, String endpointAddress, String soapAction) throws Exception {
        return sendSoapRequest(request, endpointAddress, soapAction, null);
    }

    /** The service registered at the address is a function from (payload, header) to the response payload. */
    @SuppressWarnings("unchecked")
    public Document sendSoapRequest(Document request, String endpointAddress, String soapAction, SOAPHeader header) throws Exception {
        Object service = LocalRegistry.getInstance().findNotifierByAddress(endpointAddress);
        if (!(service instanceof BiFunction)) {
            throw new Exception("No service published at " + endpointAddress + " (action " + soapAction + ")");
        }
        Document payload = SOAPHandler.extractPayload(SOAPHandler.envelope(request));
        Document response = ((BiFunction<Document, SOAPHeader, Document>) service).apply(payload, header == null ? new SOAPHeader(null) : header);
        return SOAPHandler.envelope(response);
    }
}
