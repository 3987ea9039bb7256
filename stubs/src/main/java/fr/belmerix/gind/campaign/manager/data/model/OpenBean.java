/* Stand-in support for the campaign manager's beans: JSON fields that a bean does not name are kept and written back. */
package fr.belmerix.gind.campaign.manager.data.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class OpenBean {

    protected transient Map<String, Object> otherProperties = new LinkedHashMap<String, Object>();

    @JsonAnyGetter
    public Map<String, Object> getOtherProperties() {
        return otherProperties;
    }

    @JsonAnySetter
    public void setOtherProperty(String name, Object value) {
        otherProperties.put(name, value);
    }
}
