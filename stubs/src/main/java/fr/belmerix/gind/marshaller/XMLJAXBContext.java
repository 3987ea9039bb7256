/* Stand-in for the platform's XML marshaller: JAXB (GlassFish runtime) on the GJaxb beans, read by field when a class says nothing else. */
package fr.belmerix.gind.marshaller;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchema;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.glassfish.jaxb.runtime.api.JAXBRIContext;
import org.glassfish.jaxb.runtime.v2.ContextFactory;
import org.glassfish.jaxb.runtime.v2.model.annotation.RuntimeAnnotationReader;
import org.glassfish.jaxb.runtime.v2.model.annotation.RuntimeInlineAnnotationReader;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XMLJAXBContext {

    private static final XMLJAXBContext INSTANCE = new XMLJAXBContext();

    private final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<Class<?>, JAXBContext>();

    @XmlAccessorType(XmlAccessType.FIELD)
    private static class Defaults {
        @XmlAnyElement(lax = true)
        Object any;

        @XmlTransient
        Object skipped;
    }

    public static XMLJAXBContext getInstance() {
        return INSTANCE;
    }

    public Document marshallAnyElement(Object o) throws Exception {
        Marshaller m = context(o.getClass()).createMarshaller();
        Document doc = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().newDocument();
        if (o.getClass().isAnnotationPresent(XmlRootElement.class)) {
            m.marshal(o, doc);
        } else {
            @SuppressWarnings("unchecked")
            Class<Object> type = (Class<Object>) o.getClass();
            m.marshal(new JAXBElement<Object>(rootName(type), type, o), doc);
        }
        return doc;
    }

    public <T> T unmarshallDocument(Node doc, Class<T> clazz) throws Exception {
        return context(clazz).createUnmarshaller().unmarshal(doc, clazz).getValue();
    }

    public <T> T unmarshallDocument(URL url, Class<T> clazz) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultNSInstance();
        try (var in = url.openStream()) {
            return unmarshallDocument(f.newDocumentBuilder().parse(in), clazz);
        }
    }

    static QName rootName(Class<?> c) {
        String ns = "";
        XmlSchema schema = c.getPackage() == null ? null : c.getPackage().getAnnotation(XmlSchema.class);
        if (schema != null) {
            ns = schema.namespace();
        }
        XmlRootElement root = c.getAnnotation(XmlRootElement.class);
        if (root != null && !"##default".equals(root.name())) {
            return new QName("##default".equals(root.namespace()) ? ns : root.namespace(), root.name());
        }
        String n = c.getSimpleName().startsWith("GJaxb") ? c.getSimpleName().substring(5) : c.getSimpleName();
        return new QName(ns, Character.toLowerCase(n.charAt(0)) + n.substring(1));
    }

    private JAXBContext context(Class<?> c) throws Exception {
        JAXBContext ctx = contexts.get(c);
        if (ctx == null) {
            Map<String, Object> props = new HashMap<String, Object>();
            props.put(JAXBRIContext.ANNOTATION_READER, fieldReader());
            ctx = ContextFactory.createContext(new Class[] { c }, props);
            contexts.put(c, ctx);
        }
        return ctx;
    }

    /**
     * Reads the platform's beans by field unless they say otherwise, each with its own type name (from its class name); `any` fields take
     * any element and non-transient maps are skipped.
     */
    private static RuntimeAnnotationReader fieldReader() throws Exception {
        RuntimeInlineAnnotationReader base = new RuntimeInlineAnnotationReader();
        XmlAccessorType fieldAccess = Defaults.class.getAnnotation(XmlAccessorType.class);
        XmlAnyElement anyElement = Defaults.class.getDeclaredField("any").getAnnotation(XmlAnyElement.class);
        XmlTransient skip = Defaults.class.getDeclaredField("skipped").getAnnotation(XmlTransient.class);
        return (RuntimeAnnotationReader) Proxy.newProxyInstance(XMLJAXBContext.class.getClassLoader(), new Class[] { RuntimeAnnotationReader.class }, (p, m, args) -> {
            Object r;
            try {
                r = m.invoke(base, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            String name = m.getName();
            Class<?> c = args != null && args.length > 1 && args[1] instanceof Class<?> k ? k : null;
            if (name.equals("getClassAnnotation") && r == null && c != null && c.getName().startsWith("fr.belmerix.gind.")) {
                if (args[0] == XmlAccessorType.class && (c.getPackage() == null || c.getPackage().getAnnotation(XmlAccessorType.class) == null)) {
                    return fieldAccess;
                }
                if (args[0] == XmlType.class) {
                    return typeNamed(c.getName().substring("fr.belmerix.gind.".length()).replace('$', '.'));
                }
            }
            Field f = args == null ? null : (Field) Arrays.stream(args).filter(a -> a instanceof Field).findFirst().orElse(null);
            if (f != null && !Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                Annotation extra = null;
                if (Map.class.isAssignableFrom(f.getType())) {
                    extra = skip;
                } else if (f.getName().equals("any") && ((Annotation[]) base.getAllFieldAnnotations(f, null)).length == 0) {
                    extra = anyElement;
                }
                if (extra != null) {
                    if (name.equals("getAllFieldAnnotations")) {
                        Annotation[] all = Arrays.copyOf((Annotation[]) r, ((Annotation[]) r).length + 1);
                        all[all.length - 1] = extra;
                        return all;
                    }
                    if (name.equals("hasFieldAnnotation") && args[0] == extra.annotationType()) {
                        return true;
                    }
                    if (name.equals("getFieldAnnotation") && args[0] == extra.annotationType()) {
                        return extra;
                    }
                }
            }
            return r;
        });
    }

    private static XmlType typeNamed(String typeName) {
        return (XmlType) Proxy.newProxyInstance(XMLJAXBContext.class.getClassLoader(), new Class[] { XmlType.class }, (p, m, args) -> switch (m.getName()) {
            case "name" -> typeName;
            case "annotationType" -> XmlType.class;
            case "hashCode" -> typeName.hashCode();
            case "equals" -> p == args[0];
            case "toString" -> "@XmlType(name=" + typeName + ")";
            default -> m.getDefaultValue();
        });
    }
}
