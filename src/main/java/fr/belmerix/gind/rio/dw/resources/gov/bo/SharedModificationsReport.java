/*
 * Data holder for a report of node and edge changes grouped by shared project, with a separate
 * list of unknown shared project names. All fields are public and mutable, and most lists start
 * empty.
 */
package fr.belmerix.gind.rio.dw.resources.gov.bo;

import java.util.ArrayList;
import java.util.List;

public class SharedModificationsReport {

    public List<SharedProjectModifications> sharedProjects = new ArrayList<>();
    public List<String> unknownSharedProjects = new ArrayList<>();

    /**
     * True when no listed project has any node or edge change, and also when sharedProjects is
     * empty; unknownSharedProjects is not checked.
     */
    public boolean isEmpty() {
        return sharedProjects.stream().allMatch(p -> p.nodes.isEmpty() && p.edges.isEmpty());
    }

    public static class SharedProjectModifications {
        public String sharedProject;
        public List<NodeModification> nodes = new ArrayList<>();
        public List<EdgeModification> edges = new ArrayList<>();

        public SharedProjectModifications() {
        }

        public SharedProjectModifications(String sharedProject) {
            this.sharedProject = sharedProject;
        }
    }

    public enum Kind {
        MODIFIED,
        DELETED,
        ADDED
    }

    public static class NodeModification {
        public String id;
        public String name;
        public String type;
        public Kind kind;
        /**
         * properties and geolocation start as empty lists, while status and baseStatus start as
         * null.
         */
        public List<PropertyChange> properties = new ArrayList<>();
        public List<String> status;
        public List<String> baseStatus;
        public List<String> geolocation = new ArrayList<>();
    }

    public static class EdgeModification {
        public String id;
        public String type;
        public String sourceName;
        public String targetName;
        public Kind kind;
        /**
         * Edges carry source and target names and a kind, but no status or geolocation lists.
         */
        public List<PropertyChange> properties = new ArrayList<>();
    }

    public static class PropertyChange {
        public String name;
        public String oldValue;
        public String newValue;

        public PropertyChange() {
        }

        public PropertyChange(String name, String oldValue, String newValue) {
            this.name = name;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }
    }
}
