/* Stand-in for the application model's object factory (registered with the JSON marshaller). */
package fr.belmerix.gind.application.model;

public class ObjectFactory {
}
