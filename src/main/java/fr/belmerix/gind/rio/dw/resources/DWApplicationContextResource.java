/*
 * Exposes the application context as JSON under /{app}/generic-application/context and prepares
 * the system meta-model that goes into that context. At class load, the static block registers the
 * two object factories with the shared JSON JAXB context. The constructor then reads the system
 * MetaModel.xml from the classpath and expands it into an effective meta-model. It replaces the
 * application-name placeholder in that model with the service name and stores the result in the
 * shared ApplicationContext. Each context request refreshes the active-user count before
 * serialising.
 */
package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.application.model.ObjectFactory;
import fr.belmerix.gind.commons.utils.jaxb.JSONJAXBContext;
import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.generic.application.ApplicationContext;
import fr.belmerix.gind.generic.application.DWApplicationService;
import fr.belmerix.gind.rio.dw.resources.gov.CoreResource;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaModelPropertyType;
import fr.belmerix.gind.models.generic.modeler.MetaModelHelper;

import io.swagger.annotations.Api;

import java.util.List;

import javax.xml.namespace.QName;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

@Path("/{app}/generic-application/context")
@Api(value = "/context")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_JSON })
public class DWApplicationContextResource {

	private static final String APPLICATION_NAME = "##application_name##";

	static {
		try {
			// Runs once per class load, so both object factories are known to the shared JSON
			// context before any response is built.
			JSONJAXBContext.getInstance().addOtherObjectFactory(new Class[] { ObjectFactory.class,
					fr.belmerix.gind.modeler.metamodel.ObjectFactory.class });
		} catch (SOAException e) {
			// Turning the checked error into a RuntimeException makes class initialisation fail,
			// so the resource cannot be created without the factories.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private CoreResource core = null;

	protected ApplicationContext applicationContext = null;

	// The order matters: the model is unmarshalled, expanded, rewritten with the service name, and
	// only then handed to the context.
	public DWApplicationContextResource(DWApplicationService dwApplicationService, ApplicationContext applicationContext, Configuration conf, CoreResource core) throws Exception {
		this.applicationContext = applicationContext;
		this.core = core;
		GJaxbMetaModel sysMM = (GJaxbMetaModel) XMLJAXBContext.getInstance().unmarshallDocument(Thread.currentThread().getContextClassLoader().getResource("conf/generated/system/conf/MetaModel.xml"),
				GJaxbMetaModel.class);
		// Field initialisers run before the constructor body wherever they appear in the class, so
		// the null assignment on system cannot overwrite this value.
		system = MetaModelHelper.generateEffectiveMetaModel(sysMM);
		changeApplicationNameOnEffectiveMetaModel(system, dwApplicationService.getName());
		this.applicationContext.setSystem(system);
	}

	// System MetaModel
	private GJaxbEffectiveMetaModel system = null;

	public GJaxbEffectiveMetaModel getSystem() {
		return system;
	}

	@GET
	@Path("/applicationContext")
	public String getApplicationContext() throws Exception {
		// The user count is recomputed on every request, counting only the system's User nodes
		// in state ACTIVE.
		applicationContext.setUsersNumber(core.findNodesByTypesAndOrProperties(null, List.of(new QName("http://fr.belmerix.gind/system", "User")), null, List.of("ACTIVE"), null, null).size());
		// Serialises the whole shared context, including the user count just set, so every
		// response reflects the count at request time.
		return applicationContext.toJSON().toString();
	}

	/* Tools */
	public static void changeApplicationNameOnEffectiveMetaModel(GJaxbEffectiveMetaModel effMModel, String applicationName) throws Exception {
		// Each replacement trims the text and then replaces every occurrence of the placeholder: "
		// /##application_name##/img.png " with name "rio" becomes "/rio/img.png". Fields that are
		// not set are left untouched.
		if (effMModel.isSetIcon()) {
			effMModel.setIcon(effMModel.getIcon().trim().replace(APPLICATION_NAME, applicationName));
		}

		// Node view URLs and node properties are rewritten here; edges get their icon and
		// properties rewritten below.
		effMModel.getNode().forEach(n -> {
			if (n.isSetView()) {
				n.getView().setUrl(n.getView().getUrl().trim().replace(APPLICATION_NAME, applicationName));
			}
			n.getProperty().forEach(p -> changeApplicationNameInProperty(p, applicationName));
		});
		effMModel.getEdge().forEach(e -> {
			if (e.isSetIcon()) {
				e.setIcon(e.getIcon().trim().replace(APPLICATION_NAME, applicationName));
			}
			e.getProperty().forEach(p -> changeApplicationNameInProperty(p, applicationName));
		});
	}

	// Only button icons and fixed-value icons are rewritten; a property with no buttons or no
	// fixed values is left unchanged.
	public static void changeApplicationNameInProperty(GJaxbMetaModelPropertyType p, String applicationName) {
		if (p.isSetButtons()) {
			(p.getButtons().getButton()).forEach(b -> {
				if (b.isSetButtonIcon()) {
					b.setButtonIcon(b.getButtonIcon().trim().replace(APPLICATION_NAME, applicationName));
				}
			});
		}
		if (p.isSetValues() && p.getValues().isSetFixedValues()) {
			p.getValues().getFixedValues().getValue().forEach(v -> {
				if (v.isSetIcon()) {
					v.setIcon(v.getIcon().trim().replace(APPLICATION_NAME, applicationName));
				}
			});
		}
	}
}
