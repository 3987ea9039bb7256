/* Stand-in for the platform's meta-model plugin manager: the known packages and domains (read from the plug-ins' plugins/domain.xml), effective domains built from them, and a cache per knowledge space. */
package fr.belmerix.gind.models.generic.modeler.plugins;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.metamodel.GJaxbConnectionRules;
import fr.belmerix.gind.modeler.metamodel.GJaxbContainmentRule;
import fr.belmerix.gind.modeler.metamodel.GJaxbDomain;
import fr.belmerix.gind.modeler.metamodel.GJaxbDomainDefinition;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveDomain;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectivePackage;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbPackage;
import fr.belmerix.gind.modeler.metamodel.GJaxbRules;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

public class EffectiveMetaModelPluginManager {

    private static final EffectiveMetaModelPluginManager INSTANCE = new EffectiveMetaModelPluginManager();

    private static final String UML_NAMESPACE = "http://fr.belmerix.gind/uml-model";

    private final Map<QName, GJaxbPackage> packages = new ConcurrentHashMap<QName, GJaxbPackage>();

    private final List<GJaxbDomainDefinition> domainsDefinition = new ArrayList<GJaxbDomainDefinition>();

    private final Map<String, GJaxbEffectiveDomain> cache = new ConcurrentHashMap<String, GJaxbEffectiveDomain>();

    /** Each plug-in brings plugins/domain.xml, a domain definition, and beside it one file per package, named after the package. */
    private EffectiveMetaModelPluginManager() {
        try {
            for (URL url : Collections.list(EffectiveMetaModelPluginManager.class.getClassLoader().getResources("plugins/domain.xml"))) {
                GJaxbDomainDefinition dd = XMLJAXBContext.getInstance().unmarshallDocument(url, GJaxbDomainDefinition.class);
                for (QName q : dd.getPackage()) {
                    GJaxbPackage p = XMLJAXBContext.getInstance().unmarshallDocument(new URL(url, q.getLocalPart() + ".xml"), GJaxbPackage.class);
                    packages.put(new QName(p.findTargetNamespace(), p.getName()), p);
                }
                domainsDefinition.add(dd);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable domain definitions", e);
        }
    }

    public static EffectiveMetaModelPluginManager getInstance() {
        return INSTANCE;
    }

    public Map<QName, GJaxbPackage> getPackages() {
        return packages;
    }

    public List<GJaxbDomainDefinition> getDomainsDefinition() {
        return domainsDefinition;
    }

    private static String key(String collaborationName, String knowledgeSpaceName) {
        return RegExpHelper.toRegexFriendlyName(collaborationName) + "##" + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName);
    }

    public GJaxbEffectiveDomain getCacheEffectiveDomainByCollaborationAndKnowledge(String collaborationName, String knowledgeSpaceName) {
        return cache.get(key(collaborationName, knowledgeSpaceName));
    }

    /** A null domain empties the space's entry. */
    public void setCacheEffectiveDomainByCollaborationAndKnowledge(String collaborationName, String knowledgeSpaceName, GJaxbEffectiveDomain domain) {
        if (domain == null) {
            cache.remove(key(collaborationName, knowledgeSpaceName));
        } else {
            cache.put(key(collaborationName, knowledgeSpaceName), domain);
        }
    }

    /** The effective meta-model of each known package, by {namespace}name of the meta-model. */
    public Map<QName, GJaxbEffectiveMetaModel> getEffectiveMetaModelFromMetaModelByQNameMap() {
        Map<QName, GJaxbEffectiveMetaModel> map = new LinkedHashMap<QName, GJaxbEffectiveMetaModel>();
        packages.values().stream().filter(p -> p.getEffectiveMetaModel() != null).forEach(p -> map.put(
                new QName(p.findTargetNamespace(), p.getEffectiveMetaModel().getName() != null ? p.getEffectiveMetaModel().getName() : p.getName()), p.getEffectiveMetaModel()));
        return map;
    }

    /** The effective meta-model of each known package, by {namespace of the package}name of the meta-model (of the package if unnamed). */
    public Map<QName, GJaxbEffectiveMetaModel> getEffectiveMetaModelFromContainerByQNameMap() {
        Map<QName, GJaxbEffectiveMetaModel> map = new LinkedHashMap<QName, GJaxbEffectiveMetaModel>();
        packages.forEach((q, p) -> {
            if (p.getEffectiveMetaModel() != null) {
                map.put(new QName(q.getNamespaceURI(), Objects.requireNonNullElse(p.getEffectiveMetaModel().getName(), q.getLocalPart())), p.getEffectiveMetaModel());
            }
        });
        return map;
    }

    /** The packages of each known domain. */
    public Map<String, List<GJaxbPackage>> getExistingPackagesByDomainMap() {
        Map<String, List<GJaxbPackage>> map = new HashMap<String, List<GJaxbPackage>>();
        for (GJaxbDomainDefinition dd : domainsDefinition) {
            map.put(dd.getName(), dd.getPackage().stream().map(packages::get).filter(Objects::nonNull).toList());
        }
        return map;
    }

    /** The domain of the known packages in the UML namespace. */
    public GJaxbEffectiveDomain getUmlEffectiveDomain() {
        return build("UML", packages.values().stream().filter(p -> Objects.toString(p.findTargetNamespace(), "").startsWith(UML_NAMESPACE)).toList());
    }

    public GJaxbEffectiveDomain createEffectiveDomainFromDefinition(GJaxbDomainDefinition definition) throws Exception {
        if (definition == null) {
            throw new Exception("Unknown domain: no definition given");
        }
        return build(definition.getName(), definition.getPackage().stream().map(packages::get).filter(Objects::nonNull).toList());
    }

    public GJaxbEffectiveDomain createEffectiveDomainFromResources(GJaxbDomain domain, List<GJaxbPackage> domainPackages) throws Exception {
        return build(domain.getName(), domainPackages);
    }

    /** One effective package per package (copied) and a global meta-model holding all their concepts, relations and connection rules. */
    private GJaxbEffectiveDomain build(String name, List<GJaxbPackage> domainPackages) {
        GJaxbEffectiveDomain d = new GJaxbEffectiveDomain();
        d.setName(name);
        GJaxbEffectiveMetaModel global = emptyMetaModel(name, null);
        d.setGlobalEffectiveMetaModel(new GJaxbEffectiveDomain.GlobalEffectiveMetaModel());
        d.getGlobalEffectiveMetaModel().setEffectiveMetaModel(global);
        for (GJaxbPackage p : domainPackages) {
            GJaxbEffectivePackage ep = new GJaxbEffectivePackage();
            ep.setName(p.getName());
            ep.setTargetNamespace(p.findTargetNamespace());
            GJaxbEffectiveMetaModel mm = p.getEffectiveMetaModel() == null ? emptyMetaModel(p.getName(), p.findTargetNamespace()) : copy(p.getEffectiveMetaModel(), GJaxbEffectiveMetaModel.class);
            if (mm.getRules() == null) {
                mm.setRules(new GJaxbRules());
            }
            if (mm.getRules().getConnectionRules() == null) {
                mm.getRules().setConnectionRules(new GJaxbConnectionRules());
            }
            ep.setEffectiveMetaModelOfPackage(new GJaxbEffectivePackage.EffectiveMetaModelOfPackage());
            ep.getEffectiveMetaModelOfPackage().setEffectiveMetaModel(mm);
            ep.setRules(new GJaxbEffectivePackage.Rules());
            ep.getRules().setContainmentRule(p.getContainmentRule() == null ? containment(mm) : copy(p.getContainmentRule(), GJaxbContainmentRule.class));
            d.getEffectivePackage().add(ep);
            global.getEffectiveConcept().addAll(mm.getEffectiveConcept());
            global.getRelation().addAll(mm.getRelation());
            global.getRules().getConnectionRules().getConnectionRule().addAll(mm.getRules().getConnectionRules().getConnectionRule());
        }
        return d;
    }

    public GJaxbPackage createPackageFromEffectivePackage(String targetNamespace, GJaxbEffectivePackage effectivePackage) throws Exception {
        GJaxbPackage p = new GJaxbPackage();
        p.setName(effectivePackage.getName());
        p.setTargetNamespace(targetNamespace);
        p.setEffectiveMetaModel(copy(effectivePackage.getEffectiveMetaModelOfPackage().getEffectiveMetaModel(), GJaxbEffectiveMetaModel.class));
        p.getEffectiveMetaModel().setTargetNamespace(targetNamespace);
        if (effectivePackage.getRules() != null && effectivePackage.getRules().getContainmentRule() != null) {
            p.setContainmentRule(copy(effectivePackage.getRules().getContainmentRule(), GJaxbContainmentRule.class));
        }
        return p;
    }

    /** A meta-model in the given namespace naming every concept and relation of the packages. */
    public GJaxbMetaModel createMetaModelFromEffectivePackages(String targetNamespace, List<GJaxbEffectivePackage> effectivePackages) {
        GJaxbMetaModel mm = new GJaxbMetaModel();
        mm.setName("Extended");
        mm.setTargetNamespace(targetNamespace);
        for (GJaxbEffectivePackage ep : effectivePackages) {
            for (GJaxbEffectiveConceptType c : ep.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getEffectiveConcept()) {
                GJaxbMetaModel.Concept mc = new GJaxbMetaModel.Concept();
                mc.setName(c.getType().getLocalPart());
                mc.setAbstract(c.isAbstract());
                mc.getProperty().addAll(c.getMetaProperty());
                mm.getConcept().add(mc);
            }
            ep.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getRelation().forEach(r -> {
                GJaxbMetaModel.Relation mr = new GJaxbMetaModel.Relation();
                mr.setName(r.getType().getLocalPart());
                mm.getRelation().add(mr);
            });
        }
        return mm;
    }

    /** The concept of this type in the known packages or the cached domains, or null. */
    public GJaxbEffectiveConceptType getConceptByType(QName type) {
        return Stream.concat(packages.values().stream().map(GJaxbPackage::getEffectiveMetaModel),
                cache.values().stream().filter(d -> d.getGlobalEffectiveMetaModel() != null).map(d -> d.getGlobalEffectiveMetaModel().getEffectiveMetaModel()))
                .filter(Objects::nonNull).flatMap(mm -> mm.getEffectiveConcept().stream()).filter(c -> Objects.equals(type, c.getType())).findFirst().orElse(null);
    }

    /** A new edge of this relation type: a generated id and its name (the type's local name). */
    public fr.belmerix.gind.modeler.genericmodel.GJaxbEdge createEdgeConcept(QName type) {
        fr.belmerix.gind.modeler.genericmodel.GJaxbEdge edge = new fr.belmerix.gind.modeler.genericmodel.GJaxbEdge();
        edge.setId("edge_" + java.util.UUID.randomUUID());
        edge.setType(type);
        edge.setMode(fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType.ASSOCIATION);
        edge.getProperty().add(GenericModelHelper.createProperty("name", type.getLocalPart().replace('_', ' ').toLowerCase()));
        return edge;
    }

    private static GJaxbEffectiveMetaModel emptyMetaModel(String name, String targetNamespace) {
        GJaxbEffectiveMetaModel mm = new GJaxbEffectiveMetaModel();
        mm.setName(name);
        mm.setTargetNamespace(targetNamespace);
        mm.setRules(new GJaxbRules());
        mm.getRules().setConnectionRules(new GJaxbConnectionRules());
        return mm;
    }

    /** Every concrete concept of the meta-model. */
    private static GJaxbContainmentRule containment(GJaxbEffectiveMetaModel mm) {
        GJaxbContainmentRule rule = new GJaxbContainmentRule();
        mm.getEffectiveConcept().stream().filter(c -> !c.isAbstract()).forEach(c -> {
            GJaxbContainmentRule.Contain contain = new GJaxbContainmentRule.Contain();
            contain.setType(c.getType());
            rule.getContain().add(contain);
        });
        return rule;
    }

    private static <T> T copy(Object o, Class<T> clazz) {
        try {
            return GenericModelHelper.clone(o, clazz);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
