/* Stand-in for the platform's shared SOAP server: an endpoint is its implementation kept in the in-process registry. */
package fr.belmerix.gind.commons.utils.ws;

import jakarta.xml.ws.Binding;
import jakarta.xml.ws.Endpoint;
import jakarta.xml.ws.EndpointReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.xml.transform.Source;

import org.w3c.dom.Element;

public class StaticJettyServer {

    private static final StaticJettyServer INSTANCE = new StaticJettyServer();

    public static StaticJettyServer getInstance() {
        return INSTANCE;
    }

    public Endpoint publishJAXWSEndpoint(String address, Object implementation) {
        LocalEndpoint e = new LocalEndpoint(implementation);
        e.publish(address);
        return e;
    }

    public void unPublishJAXWSEndpoint(Endpoint endpoint) {
        endpoint.stop();
    }

    private static class LocalEndpoint extends Endpoint {

        private final Object implementor;

        private String address;

        private List<Source> metadata;

        private Executor executor;

        private Map<String, Object> properties = new HashMap<String, Object>();

        LocalEndpoint(Object implementor) {
            this.implementor = implementor;
        }

        @Override
        public Binding getBinding() {
            // Gives null in this stub, unlike a JAX-WS endpoint, which returns the binding it was
            // created with. Code that reads this endpoint's binding gets nothing.
            return null;
        }

        @Override
        public Object getImplementor() {
            return implementor;
        }

        @Override
        public void publish(String address) {
            this.address = address;
            LocalRegistry.getInstance().register(address, implementor);
        }

        @Override
        public void publish(Object serverContext) {
            throw new UnsupportedOperationException("only address publication is supported in-process");
        }

        @Override
        public void stop() {
            if (address != null && LocalRegistry.getInstance().findNotifierByAddress(address) == implementor) {
                LocalRegistry.getInstance().unregister(address);
            }
            address = null;
        }

        @Override
        public boolean isPublished() {
            return address != null;
        }

        @Override
        public List<Source> getMetadata() {
            return metadata;
        }

        @Override
        public void setMetadata(List<Source> metadata) {
            this.metadata = metadata;
        }

        @Override
        public Executor getExecutor() {
            return executor;
        }

        @Override
        public void setExecutor(Executor executor) {
            this.executor = executor;
        }

        @Override
        public Map<String, Object> getProperties() {
            return properties;
        }

        @Override
        public void setProperties(Map<String, Object> properties) {
            this.properties = properties;
        }

        @Override
        public EndpointReference getEndpointReference(Element... referenceParameters) {
            // Always throws in this stub, unlike a published JAX-WS endpoint, which returns a
            // reference to itself.
            throw new UnsupportedOperationException("no endpoint references in-process");
        }

        @Override
        public <T extends EndpointReference> T getEndpointReference(Class<T> clazz, Element... referenceParameters) {
            throw new UnsupportedOperationException("no endpoint references in-process");
        }
    }
}
