/* Stand-in for the platform's JSON marshaller: Jackson on the GJaxb beans, wrapped in the root name ({"genericModel":{…}}). */
package fr.belmerix.gind.marshaller;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class JSONJAXBContext {

    private static final JSONJAXBContext INSTANCE = new JSONJAXBContext();

    protected final ObjectMapper mapper = new ObjectMapper();

    protected final List<Class<?>> objectFactories = new ArrayList<Class<?>>();

    protected JSONJAXBContext() {
        SimpleModule module = new SimpleModule("gjaxb");
        module.setSerializerModifier(new BeanSerializerModifier() {
            @Override
            public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription desc, List<BeanPropertyWriter> props) {
                props.removeIf(p -> p.getMember() != null && p.getMember().getName().startsWith("isSet"));
                return props;
            }

            @Override
            public JsonSerializer<?> modifyEnumSerializer(SerializationConfig config, JavaType type, BeanDescription desc, JsonSerializer<?> ser) {
                Method value = method(type.getRawClass(), "value");
                return value == null || Modifier.isStatic(value.getModifiers()) ? ser : new JsonSerializer<Object>() {
                    @Override
                    public void serialize(Object v, JsonGenerator gen, SerializerProvider sp) throws IOException {
                        try {
                            gen.writeString(String.valueOf(value.invoke(v)));
                        } catch (ReflectiveOperationException e) {
                            throw new IOException(e);
                        }
                    }
                };
            }
        });
        module.setDeserializerModifier(new BeanDeserializerModifier() {
            @Override
            public JsonDeserializer<?> modifyEnumDeserializer(DeserializationConfig config, JavaType type, BeanDescription desc, JsonDeserializer<?> deser) {
                Method from = method(type.getRawClass(), "fromValue", String.class);
                return from == null ? deser : new JsonDeserializer<Object>() {
                    @Override
                    public Object deserialize(JsonParser p, DeserializationContext ctx) throws IOException {
                        try {
                            return from.invoke(null, p.getValueAsString());
                        } catch (ReflectiveOperationException e) {
                            throw new IOException(e);
                        }
                    }
                };
            }
        });
        mapper.registerModule(module);
        mapper.configure(MapperFeature.ALLOW_IS_GETTERS_FOR_NON_BOOLEAN, true);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    public static JSONJAXBContext getInstance() {
        return INSTANCE;
    }

    public void addOtherObjectFactory(Class<?>[] factories) throws fr.belmerix.gind.commons.utils.jaxb.SOAException {
        objectFactories.addAll(List.of(factories));
    }

    public String marshallAnyElement(Object o) throws Exception {
        return mapper.writeValueAsString(mapper.createObjectNode().set(XMLJAXBContext.rootName(o.getClass()).getLocalPart(), mapper.valueToTree(o)));
    }

    /** Reads {"root": {…}}; a bare object of the class is read too. */
    public <T> T unmarshall(String json, Class<T> clazz) throws Exception {
        JsonNode tree = mapper.readTree(json);
        if (tree != null && tree.isObject() && tree.size() == 1) {
            String key = tree.fieldNames().next();
            JsonNode v = tree.get(key);
            boolean isProperty = mapper.getSerializationConfig().introspect(mapper.constructType(clazz)).findProperties().stream().anyMatch(p -> p.getName().equals(key));
            if (key.equals(XMLJAXBContext.rootName(clazz).getLocalPart()) || (v.isObject() && !isProperty)) {
                tree = v;
            }
        }
        return mapper.treeToValue(tree, clazz);
    }

    private static Method method(Class<?> c, String name, Class<?>... params) {
        try {
            return c.getMethod(name, params);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
