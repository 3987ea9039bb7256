/* Stand-in for the platform's embedded Python module base: its run mode. */
package fr.belmerix.gind.commons.plugins.python;

public abstract class AbstractPythonModule {

    public enum ModeType {
        DEV, PROD
    }

    protected ModeType mode = ModeType.DEV;

    public void setMode(ModeType mode) {
        this.mode = mode;
    }
}
