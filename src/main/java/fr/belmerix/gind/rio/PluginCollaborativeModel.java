package fr.belmerix.gind.rio;

/**
 * Names of the collaborative-model plug-in: its namespace and the packages of its meta-model.
 */
public class PluginCollaborativeModel {

    public static final String COLLABORATIVE_NAMESPACE = "http://fr.belmerix.gind/collaborative-model";

    /**
     * Joined to COLLABORATIVE_NAMESPACE with a slash, this gives the namespace of the Process
     * QName looked up in RIOApplication.
     */
    public static final String PROCESS_PACKAGE_NAME = "process";

    public static final String OBJECTIVES_PACKAGE_NAME = "objectives";

    public static final String CONTEXT_PARTNERS_PACKAGE_NAME = "context_partners";
}
