package fr.belmerix.gind.generic.application.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Swagger activation flag ({@code enabled}, true by default).
 */
public class SwaggerConfig {
    /**
     * Jackson fills this public field; a configuration without the key keeps it enabled.
     */
    @JsonProperty
    public boolean enabled = true;
}
