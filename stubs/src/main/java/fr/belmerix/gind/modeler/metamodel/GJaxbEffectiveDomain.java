/* Stand-in for an effective domain: its packages and the meta-model of them all. */
package fr.belmerix.gind.modeler.metamodel;

import java.util.ArrayList;
import java.util.List;

public class GJaxbEffectiveDomain {

    protected String name;

    protected List<GJaxbEffectivePackage> effectivePackage;

    protected GlobalEffectiveMetaModel globalEffectiveMetaModel;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<GJaxbEffectivePackage> getEffectivePackage() {
        if (effectivePackage == null) {
            effectivePackage = new ArrayList<GJaxbEffectivePackage>();
        }
        return effectivePackage;
    }

    public GlobalEffectiveMetaModel getGlobalEffectiveMetaModel() {
        return globalEffectiveMetaModel;
    }

    public void setGlobalEffectiveMetaModel(GlobalEffectiveMetaModel globalEffectiveMetaModel) {
        this.globalEffectiveMetaModel = globalEffectiveMetaModel;
    }

    public static class GlobalEffectiveMetaModel {

        protected GJaxbEffectiveMetaModel effectiveMetaModel;

        public GJaxbEffectiveMetaModel getEffectiveMetaModel() {
            return effectiveMetaModel;
        }

        public void setEffectiveMetaModel(GJaxbEffectiveMetaModel effectiveMetaModel) {
            this.effectiveMetaModel = effectiveMetaModel;
        }
    }
}
