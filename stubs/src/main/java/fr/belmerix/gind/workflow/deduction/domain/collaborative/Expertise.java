/* Stand-in for a level of expertise of an actor on a function (equal values are the same level). */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import java.util.Objects;

public class Expertise {

    private final Float value;

    public Expertise(Float value) {
        this.value = value;
    }

    public Float getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Expertise e && Objects.equals(value, e.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return "Expertise[" + value + "]";
    }
}
