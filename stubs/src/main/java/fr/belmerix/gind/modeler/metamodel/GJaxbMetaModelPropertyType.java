/* Stand-in for a meta-property of a concept or relation: name, form type, default value, buttons and fixed values. */
package fr.belmerix.gind.modeler.metamodel;

import java.util.ArrayList;
import java.util.List;

public class GJaxbMetaModelPropertyType {

    protected String name;

    protected GJaxbFormtypeType type;

    protected String defaultValue;

    protected Buttons buttons;

    protected Values values;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GJaxbFormtypeType getType() {
        return type;
    }

    public void setType(GJaxbFormtypeType type) {
        this.type = type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Buttons getButtons() {
        return buttons;
    }

    public void setButtons(Buttons buttons) {
        this.buttons = buttons;
    }

    public boolean isSetButtons() {
        return buttons != null;
    }

    public Values getValues() {
        return values;
    }

    public void setValues(Values values) {
        this.values = values;
    }

    public boolean isSetValues() {
        return values != null;
    }

    public static class Buttons {

        protected List<Button> button;

        public List<Button> getButton() {
            if (button == null) {
                button = new ArrayList<Button>();
            }
            return button;
        }

        public static class Button {

            protected String buttonIcon;

            public String getButtonIcon() {
                return buttonIcon;
            }

            public void setButtonIcon(String buttonIcon) {
                this.buttonIcon = buttonIcon;
            }

            public boolean isSetButtonIcon() {
                return buttonIcon != null;
            }
        }
    }

    public static class Values {

        protected FixedValues fixedValues;

        public FixedValues getFixedValues() {
            return fixedValues;
        }

        public void setFixedValues(FixedValues fixedValues) {
            this.fixedValues = fixedValues;
        }

        public boolean isSetFixedValues() {
            return fixedValues != null;
        }

        public static class FixedValues {

            protected List<Value> value;

            public List<Value> getValue() {
                if (value == null) {
                    value = new ArrayList<Value>();
                }
                return value;
            }

            public static class Value {

                protected String icon;

                public String getIcon() {
                    return icon;
                }

                public void setIcon(String icon) {
                    this.icon = icon;
                }

                public boolean isSetIcon() {
                    return icon != null;
                }
            }
        }
    }
}
