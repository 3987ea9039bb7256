package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.IndicatorValueHelper;
import fr.belmerix.gind.rio.dw.resources.gov.ModelsResource;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates the indicator "Resource:strain" carried by resources when tasks are done.
 * A property named "indicator##Resource:strain__<resource id>" on a task defines the strain that the task adds to
 * that resource; it is weighted by the ratio measured / expected of the "Function:strain" of the task.
 */
public class ResourceStrainAccumulator {
	private static final Logger LOG = LoggerFactory.getLogger(ResourceStrainAccumulator.class);

	/** Indicator carried by the resources. */
	public static final String RESOURCE_STRAIN = "Resource:strain";
	private static final String FUNCTION_STRAIN = "Function:strain";
	private static final String SHARE_PREFIX = "indicator##" + RESOURCE_STRAIN + "__";

	private static final float MAX_STRAIN = 100F;

	/** Tasks already counted, to never count the strain twice for a task. */
	private final Set<String> counted = ConcurrentHashMap.newKeySet();

	private final ModelsResource modelsResource;

	public ResourceStrainAccumulator(ModelsResource modelsResource) {
		this.modelsResource = modelsResource;
	}

	/** Adds the strain of the task, if any, to the indicator carried by its resources. */
	public void onTaskUpdated(DWUser user, GJaxbTask task) {
		// Exceptions are logged rather than thrown, so a strain failure does not reach the caller
		// of onTaskUpdated.
		try {
			if (task == null || task.getNode() == null || !isDone(task.getNode())) {
				return;
			}
			String key = task.getProcessInstanceId() + "##" + task.getDeployedTaskId() + "##" + task.getNode().getId();
			// The key is recorded before the resources are updated, so a task whose update fails
			// part-way is not counted again.
			if (!counted.add(key)) {
				// Already counted
				return;
			}
			Map<String, Float> shares = shares(task.getNode());
			for (Map.Entry<String, Float> share : shares.entrySet()) {
				// Shares of zero or less leave the resource untouched.
				if (share.getValue() > 0) {
					addToResource(user, share.getKey(), share.getValue(), GenericModelHelper.getName(task.getNode()));
				}
			}
		} catch (Exception e) {
			LOG.warn("Cannot add the strain of the task {} to its resources: {}", task != null && task.getNode() != null ? GenericModelHelper.getName(task.getNode()) : null, e.getMessage(), e);
		}
	}

	private static boolean isDone(GJaxbNode taskNode) {
		GJaxbProperty achieved = GenericModelHelper.findProperty("Achieved", taskNode.getProperty());
		return achieved != null && "DONE".equals(achieved.getValue());
	}

	/**
	 * Computes the strain to add to each resource of the task, keyed by the resource id taken from the property
	 * name: the expected value of each strain property, multiplied by the measured ratio of the "Function:strain".
	 */
	static Map<String, Float> shares(GJaxbNode taskNode) throws Exception {
		// Example: Function:strain expects 20 and measures 30, giving a ratio of 1.5. A property
		// "indicator##Resource:strain__r1" expecting 10 then adds 15 to r1.
		float ratio = measuredRatio(taskNode);
		Map<String, Float> shares = new LinkedHashMap<>();
		for (GJaxbProperty prop : taskNode.getProperty()) {
			if (prop != null && prop.getName() != null && prop.getName().startsWith(SHARE_PREFIX) && prop.getValue() != null && !prop.getValue().isBlank()) {
				Float expected = expected(IndicatorValueHelper.parseIndicatorValue(prop.getValue()));
				if (expected != null) {
					shares.put(prop.getName().substring(SHARE_PREFIX.length()), expected * ratio);
				}
			}
		}
		return shares;
	}

	/** Ratio measured / expected on the "Function:strain" of the task, 1 when not available. */
	private static float measuredRatio(GJaxbNode taskNode) throws Exception {
		GJaxbProperty prop = GenericModelHelper.findProperty(FUNCTION_STRAIN, taskNode.getProperty());
		if (prop == null || prop.getValue() == null || prop.getValue().isBlank()) {
			return 1;
		}
		GJaxbIndicatorValueType value = IndicatorValueHelper.parseIndicatorValue(prop.getValue());
		Float expected = expected(value);
		if (!value.isSetRealValue() || expected == null || expected <= 0) {
			return 1;
		}
		// A negative measured value gives a ratio of 0 rather than a negative one.
		return Math.max(0, value.getRealValue() / expected);
	}

	/** Positive simulated value of the indicator, otherwise its theoric value. */
	private static Float expected(GJaxbIndicatorValueType value) {
		// A simulated value of zero or less falls back to the theoric value, which can be any
		// number, zero included.
		if (value.isSetSimulatedValue() && value.getSimulatedValue().getPrecise() != null && value.getSimulatedValue().getPrecise() > 0) {
			return value.getSimulatedValue().getPrecise();
		}
		if (value.isSetTheoricValue() && value.getTheoricValue().getPrecise() != null) {
			return value.getTheoricValue().getPrecise();
		}
		return null;
	}

	/** Adds the strain to the indicator of the resource, capped to 100. */
	private void addToResource(DWUser user, String resourceId, float delta, String taskName) throws Exception {
		String modelNodeId = Neo4JId.createIdUsingCollaboration(resourceId, user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName());
		// Backslashes are escaped before quotes, so the backslashes added for quotes are not
		// doubled.
		GJaxbGenericModel found = modelsResource.query(user, "match (n:ACTIVE { modelNodeId: '" + modelNodeId.replace("\\", "\\\\").replace("'", "\\'") + "' }) return n", null);
		if (found == null || found.getNode().isEmpty()) {
			// Resource not found in the model, nothing to add
			LOG.debug("Resource {} of the task {} not found: strain not added", resourceId, taskName);
			return;
		}
		// Only the first matching node is updated and published.
		GJaxbNode resource = found.getNode().get(0);
		GJaxbProperty prop = GenericModelHelper.findProperty(RESOURCE_STRAIN, resource.getProperty(), true);
		GJaxbIndicatorValueType value = prop.getValue() != null && !prop.getValue().isBlank() ? IndicatorValueHelper.parseIndicatorValue(prop.getValue()) : new GJaxbIndicatorValueType();
		float before = value.isSetRealValue() ? value.getRealValue() : 0;
		// Rounded to two decimals, then capped at 100. E.g. 12.345 + 1.111 gives 13.46, and 95 + 7
		// gives 100.
		float after = Math.min(MAX_STRAIN, Math.round((before + delta) * 100) / 100F);
		value.setRealValue(after);
		prop.setValue(IndicatorValueHelper.toIndicatorJSON(value));

		GJaxbGenericModel model = new GJaxbGenericModel();
		model.getNode().add(resource);
		modelsResource.publish(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), model, null, null);
		LOG.info("Strain of {} after the task {}: {} % -> {} %", GenericModelHelper.getName(resource), taskName, before, after);
	}
}
