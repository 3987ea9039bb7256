/* Stand-in for the platform's indicator value helper: an indicator property's JSON read into its value and written back. */
package fr.belmerix.gind.models.generic.modeler.generic_model;

import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

public class IndicatorValueHelper {

    private static final ObjectMapper JSON = JsonMapper.builder()
            .visibility(PropertyAccessor.ALL, Visibility.NONE)
            .visibility(PropertyAccessor.FIELD, Visibility.ANY)
            .serializationInclusion(JsonInclude.Include.NON_NULL)
            .build();

    public static GJaxbIndicatorValueType parseIndicatorValue(String json) throws Exception {
        return JSON.readValue(json, GJaxbIndicatorValueType.class);
    }

    public static String toIndicatorJSON(GJaxbIndicatorValueType value) throws Exception {
        return JSON.writeValueAsString(value);
    }
}
