/* Stand-in for the platform's zip entry: a name and its content. */
package fr.belmerix.gind.commons.utils.io.zip;

import java.io.InputStream;

public class InputZip {

    private final String name;

    private final InputStream input;

    public InputZip(String name, InputStream input) {
        this.name = name;
        this.input = input;
    }

    public String getName() {
        return name;
    }

    public InputStream getInput() {
        return input;
    }
}
