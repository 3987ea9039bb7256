/* Stand-in for the generic model's node: a plain JAXB-style bean with live lists. */
package fr.belmerix.gind.modeler.genericmodel;

import java.util.ArrayList;
import java.util.List;

import fr.belmerix.gind.modeler.metamodel.GJaxbNodeMetaGeolocation;
import fr.belmerix.gind.modeler.metamodel.GJaxbNodeMetaModeling;

import javax.xml.namespace.QName;

public class GJaxbNode extends UserDataHolder {

    protected String id;

    protected QName type;

    protected List<GJaxbStatusType> status;

    protected List<GJaxbProperty> property;

    protected List<String> role;

    protected BrokenEdges brokenEdges;

    protected Modeling modeling;

    protected Geolocation geolocation;

    protected String specificExportPackage;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isSetId() {
        return id != null;
    }

    public QName getType() {
        return type;
    }

    public void setType(QName type) {
        this.type = type;
    }

    public boolean isSetType() {
        return type != null;
    }

    public List<GJaxbStatusType> getStatus() {
        if (status == null) {
            status = new ArrayList<GJaxbStatusType>();
        }
        return status;
    }

    public boolean isSetStatus() {
        return status != null && !status.isEmpty();
    }

    public List<GJaxbProperty> getProperty() {
        if (property == null) {
            property = new ArrayList<GJaxbProperty>();
        }
        return property;
    }

    public boolean isSetProperty() {
        return property != null && !property.isEmpty();
    }

    public List<String> getRole() {
        if (role == null) {
            role = new ArrayList<String>();
        }
        return role;
    }

    public boolean isSetRole() {
        return role != null && !role.isEmpty();
    }

    public BrokenEdges getBrokenEdges() {
        return brokenEdges;
    }

    public void setBrokenEdges(BrokenEdges brokenEdges) {
        this.brokenEdges = brokenEdges;
    }

    public boolean isSetBrokenEdges() {
        return brokenEdges != null;
    }

    public Modeling getModeling() {
        return modeling;
    }

    public void setModeling(Modeling modeling) {
        this.modeling = modeling;
    }

    public boolean isSetModeling() {
        return modeling != null;
    }

    public Geolocation getGeolocation() {
        return geolocation;
    }

    public void setGeolocation(Geolocation geolocation) {
        this.geolocation = geolocation;
    }

    public boolean isSetGeolocation() {
        return geolocation != null;
    }

    public String getSpecificExportPackage() {
        return specificExportPackage;
    }

    public void setSpecificExportPackage(String specificExportPackage) {
        this.specificExportPackage = specificExportPackage;
    }

    public boolean isSetSpecificExportPackage() {
        return specificExportPackage != null;
    }

    public static class BrokenEdges {

        protected List<BrokenEdge> brokenEdge;

        public List<BrokenEdge> getBrokenEdge() {
            if (brokenEdge == null) {
                brokenEdge = new ArrayList<BrokenEdge>();
            }
            return brokenEdge;
        }

        public static class BrokenEdge {

            protected GJaxbEdge edge;

            protected String sourceId;

            protected String targetId;

            public GJaxbEdge getEdge() {
                return edge;
            }

            public void setEdge(GJaxbEdge edge) {
                this.edge = edge;
            }

            public String getSourceId() {
                return sourceId;
            }

            public void setSourceId(String sourceId) {
                this.sourceId = sourceId;
            }

            public String getTargetId() {
                return targetId;
            }

            public void setTargetId(String targetId) {
                this.targetId = targetId;
            }
        }
    }

    public static class Modeling {

        protected List<ItemView> itemView;

        public List<ItemView> getItemView() {
            if (itemView == null) {
                itemView = new ArrayList<ItemView>();
            }
            return itemView;
        }

        public boolean isSetItemView() {
            return itemView != null && !itemView.isEmpty();
        }

        public static class ItemView {

            protected String viewId;

            protected GJaxbPosition position;

            protected String packageName;

            protected SpecificModeling specificModeling;

            public String getViewId() {
                return viewId;
            }

            public void setViewId(String viewId) {
                this.viewId = viewId;
            }

            public GJaxbPosition getPosition() {
                return position;
            }

            public void setPosition(GJaxbPosition position) {
                this.position = position;
            }

            public String getPackageName() {
                return packageName;
            }

            public void setPackageName(String packageName) {
                this.packageName = packageName;
            }

            public SpecificModeling getSpecificModeling() {
                return specificModeling;
            }

            public void setSpecificModeling(SpecificModeling specificModeling) {
                this.specificModeling = specificModeling;
            }

            public boolean isSetSpecificModeling() {
                return specificModeling != null;
            }

            public static class SpecificModeling {

                protected GJaxbNodeMetaModeling nodeMetaModeling;

                public GJaxbNodeMetaModeling getNodeMetaModeling() {
                    return nodeMetaModeling;
                }

                public void setNodeMetaModeling(GJaxbNodeMetaModeling nodeMetaModeling) {
                    this.nodeMetaModeling = nodeMetaModeling;
                }

                public boolean isSetNodeMetaModeling() {
                    return nodeMetaModeling != null;
                }
            }
        }
    }

    public static class Geolocation {

        protected List<ItemView> itemView;

        public List<ItemView> getItemView() {
            if (itemView == null) {
                itemView = new ArrayList<ItemView>();
            }
            return itemView;
        }

        public boolean isSetItemView() {
            return itemView != null && !itemView.isEmpty();
        }

        public static class ItemView {

            protected GJaxbPointType point;

            protected SpecificGeolocation specificGeolocation;

            protected GJaxbCircle circle;

            protected GJaxbMultiPolygons multiPolygons;

            protected GJaxbMultiLines multiLines;

            public GJaxbMultiLines getMultiLines() {
                return multiLines;
            }

            public void setMultiLines(GJaxbMultiLines multiLines) {
                this.multiLines = multiLines;
            }

            public boolean isSetMultiLines() {
                return multiLines != null;
            }

            public GJaxbPointType getPoint() {
                return point;
            }

            public boolean isSetPoint() {
                return point != null;
            }

            public GJaxbCircle getCircle() {
                return circle;
            }

            public void setCircle(GJaxbCircle circle) {
                this.circle = circle;
            }

            public boolean isSetCircle() {
                return circle != null;
            }

            public GJaxbMultiPolygons getMultiPolygons() {
                return multiPolygons;
            }

            public void setMultiPolygons(GJaxbMultiPolygons multiPolygons) {
                this.multiPolygons = multiPolygons;
            }

            public boolean isSetMultiPolygons() {
                return multiPolygons != null;
            }

            public void setPoint(GJaxbPointType point) {
                this.point = point;
            }

            public SpecificGeolocation getSpecificGeolocation() {
                return specificGeolocation;
            }

            public void setSpecificGeolocation(SpecificGeolocation specificGeolocation) {
                this.specificGeolocation = specificGeolocation;
            }

            public boolean isSetSpecificGeolocation() {
                return specificGeolocation != null;
            }

            public static class SpecificGeolocation {

                protected GJaxbNodeMetaGeolocation nodeMetaGeolocation;

                public GJaxbNodeMetaGeolocation getNodeMetaGeolocation() {
                    return nodeMetaGeolocation;
                }

                public void setNodeMetaGeolocation(GJaxbNodeMetaGeolocation nodeMetaGeolocation) {
                    this.nodeMetaGeolocation = nodeMetaGeolocation;
                }

                public boolean isSetNodeMetaGeolocation() {
                    return nodeMetaGeolocation != null;
                }
            }
        }
    }
}
