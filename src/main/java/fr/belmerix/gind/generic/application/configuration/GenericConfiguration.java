package fr.belmerix.gind.generic.application.configuration;

import io.dropwizard.core.Configuration;

/**
 * The Dropwizard configuration read from the yml that the boot generates.
 */
public class GenericConfiguration extends Configuration {
}
