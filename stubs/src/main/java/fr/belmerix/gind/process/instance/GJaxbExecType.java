/* Stand-in for the workflow engine's execution types. */
package fr.belmerix.gind.process.instance;

public enum GJaxbExecType {
    ORCHESTRATION;
}
