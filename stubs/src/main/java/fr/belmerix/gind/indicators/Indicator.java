/* Stand-in for a project indicator: its JSON definition, as found in the project. */
package fr.belmerix.gind.indicators;

public class Indicator {

    private final Object definition;

    public Indicator(Object definition) {
        this.definition = definition;
    }

    /** The definition as it was read (a JSON object, array or value). */
    public Object toJSON() {
        return definition;
    }
}
