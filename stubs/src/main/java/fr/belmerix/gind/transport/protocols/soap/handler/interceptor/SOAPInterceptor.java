/* Stand-in for the platform's SOAP interceptor type (none are applied in-process). */
package fr.belmerix.gind.transport.protocols.soap.handler.interceptor;

public interface SOAPInterceptor {
}
