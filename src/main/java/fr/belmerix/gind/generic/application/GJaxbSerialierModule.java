/*
 * Registers a Jackson serializer modifier that removes, from classes whose simple name starts with
 * GJaxb, every property backed by a member whose name starts with isSet; other classes serialize
 * unchanged.
 */
package fr.belmerix.gind.generic.application;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

import java.util.List;

/**
 * Writes the GJaxb objects over REST as their plain fields: the JAXB-style isSetX() checks are
 * not written as properties.
 */
public class GJaxbSerialierModule extends SimpleModule {

    private static final long serialVersionUID = 1L;

    public GJaxbSerialierModule() {
        super("GJaxbSerialierModule");
        setSerializerModifier(new BeanSerializerModifier() {
            private static final long serialVersionUID = 1L;

            @Override
            public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription beanDesc, List<BeanPropertyWriter> beanProperties) {
                // Jackson calls changeProperties once per bean class while building its
                // serializer. A boolean isSetId() would otherwise be written as a property named
                // "setId" beside "id". Properties with no backing member are kept.
                if (beanDesc.getBeanClass().getSimpleName().startsWith("GJaxb")) {
                    beanProperties.removeIf(p -> p.getMember() != null && p.getMember().getName().startsWith("isSet"));
                }
                return beanProperties;
            }
        });
    }
}
