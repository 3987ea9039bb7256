/* Stand-in for an indicator value: theoretic, simulated and real values; other parts of its JSON are kept as they are. */
package fr.belmerix.gind.modeler.genericmodel;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.Map;

public class GJaxbIndicatorValueType {

    protected Value theoricValue;

    protected Value simulatedValue;

    protected Float realValue;

    @JsonIgnore
    protected Map<String, Object> other = new LinkedHashMap<String, Object>();

    public Value getTheoricValue() {
        return theoricValue;
    }

    public void setTheoricValue(Value theoricValue) {
        this.theoricValue = theoricValue;
    }

    public boolean isSetTheoricValue() {
        return theoricValue != null;
    }

    public Value getSimulatedValue() {
        return simulatedValue;
    }

    public void setSimulatedValue(Value simulatedValue) {
        this.simulatedValue = simulatedValue;
    }

    public boolean isSetSimulatedValue() {
        return simulatedValue != null;
    }

    public Float getRealValue() {
        return realValue;
    }

    public void setRealValue(Float realValue) {
        this.realValue = realValue;
    }

    public boolean isSetRealValue() {
        return realValue != null;
    }

    @JsonAnyGetter
    Map<String, Object> other() {
        return other;
    }

    @JsonAnySetter
    void other(String name, Object value) {
        other.put(name, value);
    }

    public static class Value {

        protected Float precise;

        @JsonIgnore
    protected Map<String, Object> other = new LinkedHashMap<String, Object>();

        public Float getPrecise() {
            return precise;
        }

        public void setPrecise(Float precise) {
            this.precise = precise;
        }

        @JsonAnyGetter
        Map<String, Object> other() {
            return other;
        }

        @JsonAnySetter
        void other(String name, Object value) {
            other.put(name, value);
        }
    }
}
