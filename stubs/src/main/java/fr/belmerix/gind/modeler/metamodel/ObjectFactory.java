/* Stand-in for the meta-model's object factory (registered with the JSON marshaller). */
package fr.belmerix.gind.modeler.metamodel;

public class ObjectFactory {
}
