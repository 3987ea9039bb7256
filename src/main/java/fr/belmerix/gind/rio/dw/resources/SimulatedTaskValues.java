package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drafting of a task's Exploitation indicators and Output Properties.
 *
 * <p>
 * The automatic fill draws values inside (or outside) the indicator
 * optimization range. The expected values — the precise value or the middle
 * of the optimization range — are returned next to the drawn ones.
 */
public final class SimulatedTaskValues {

	private static final String OUTPUT_PROPERTIES = "Output Properties";

	/** Draw inside the optimization range, at the expected value. */
	public static final String FIELD_EXPECTED = "EXPECTED";

	/** Draw anywhere across the visible axis range, range and outliers. */
	public static final String FIELD_RANDOM = "RANDOM";

	/** Draw below the optimization range. */
	public static final String FIELD_BELOW = "BELOW";

	/** Draw above the optimization range. */
	public static final String FIELD_ABOVE = "ABOVE";

	/** The automatic fill modes. */
	public static final List<String> FIELD_MODES = List.of(FIELD_EXPECTED, FIELD_RANDOM,
			FIELD_BELOW, FIELD_ABOVE);

	private SimulatedTaskValues() {
	}

	/**
	 * The drafting form values of a task: only indicators with an expected value
	 * are listed, and their {@code value} starts from the rounded expected value.
	 *
	 * <pre>
	 * { indicators: [{ name, expected, value }], outputs: [{ name, value }] }
	 * </pre>
	 */
	public static JSONObject of(GJaxbNode task) {
		JSONArray indicators = new JSONArray();
		for (GJaxbProperty property : task.getProperty()) {
			JSONObject indicator = indicatorOf(property);
			// Properties that are not indicators, or indicators with no finite expected value, are
			// left out of the form. This means drawIndicators and apply only ever see these names.
			Double expected = indicator != null ? expectedOf(indicator) : null;
			if (expected == null) {
				continue;
			}
			indicators.put(new JSONObject().put("name", property.getName())
					.put("expected", expectedText(indicator)).put("value", round(expected)));
		}

		JSONArray outputs = new JSONArray();
		for (JSONArray row : outputRows(task)) {
			String name = cell(row, "name");
			if (name != null) {
				outputs.put(new JSONObject().put("name", name)
						.put("value", outputValue(cell(row, "value"), cell(row, "metaModel"))));
			}
		}

		return new JSONObject().put("indicators", indicators).put("outputs", outputs);
	}

	/**
	 * Draws the indicators form values in place: every indicator with known
	 * bounds gets a new value drawn according to {@code mode}. The output values
	 * are preserved.
	 */
	public static void drawIndicators(JSONObject values, GJaxbNode task, String mode,
			double margin) {
		JSONArray indicators = values.getJSONArray("indicators");
		for (int i = 0; i < indicators.length(); i++) {
			JSONObject entry = indicators.getJSONObject(i);
			GJaxbProperty property = GenericModelHelper.findProperty(entry.getString("name"),
					task.getProperty());
			JSONObject indicator = property != null ? indicatorOf(property) : null;
			double[] range = indicator != null ? boundsOf(indicator) : null;
			if (range != null) {
				// Entries whose property disappeared or that have no bounds keep their previous
				// value.
				entry.put("value", round(FIELD_EXPECTED.equals(mode) ? expectedOf(indicator)
						: drawn(range[0], range[1], mode, margin,
								ThreadLocalRandom.current().nextDouble())));
			}
		}
	}

	/**
	 * Draws one value of the indicator whose optimization range is {@code min..max}:
	 * {@code RANDOM} spreads anywhere over the visible axis range, {@code BELOW} and
	 * {@code ABOVE} pick inside the matching visible side, any other mode gives the
	 * midpoint. {@code margin} widens each bound by that fraction of its magnitude;
	 * {@code random} is the position inside the drawing.
	 */
	static double drawn(double min, double max, String mode, double margin, double random) {
		// The margin scales with each bound's magnitude, so a bound of 0 never widens and that
		// side collapses onto the bound. A negative margin narrows the axis instead.
		double low = min - Math.abs(min) * margin;
		double high = max + Math.abs(max) * margin;
		// The switch needs a non-null mode. A null mode throws NullPointerException rather than
		// falling to the midpoint.
		return switch (mode) {
			case FIELD_RANDOM -> low + (high - low) * random;
			// BELOW lands in (low, min]: random 0 gives low, values near 1 give min. With min=10
			// and margin 0.2, low=8, so random 0.25 gives 10 - 2*0.75 = 8.5. With margin 0 this is
			// always min.
			case FIELD_BELOW -> min - (min - low) * (1 - random);
			// ABOVE lands in (max, high] the same way: with max=20 and margin 0.2, high=24, so
			// random 0.25 gives 20 + 4*0.75 = 23.
			case FIELD_ABOVE -> max + (high - max) * (1 - random);
			default -> (min + max) / 2;
		};
	}

	/** The bounds of an indicator: the precise value, or the extent of all its ranges. */
	private static double[] boundsOf(JSONObject indicator) {
		// The theoretic value wins over the simulated one. The simulated value is read only when
		// the theoretic one is absent or has no usable precise value or ranges. expectedOf and
		// expectedText follow the same order, so all three agree.
		for (String target : new String[] { "theoricValue", "simulatedValue" }) {
			JSONObject value = indicator.optJSONObject(target);
			if (value == null) {
				continue;
			}
			// A null or non-numeric precise value falls through to the ranges instead of failing.
			if (value.has("precise") && Double.isFinite(value.optDouble("precise", Double.NaN))) {
				return new double[] { value.getDouble("precise"), value.getDouble("precise") };
			}
			List<double[]> ranges = rangesOf(value.optJSONArray("ranges"));
			if (!ranges.isEmpty()) {
				// For a ranged value the bounds are the overall extent of all ranges, gaps
				// included, so RANDOM can also draw inside a gap.
				return new double[] { ranges.stream().mapToDouble(range -> range[0]).min().getAsDouble(),
						ranges.stream().mapToDouble(range -> range[1]).max().getAsDouble() };
			}
		}
		return null;
	}

	/**
	 * Applies the form values onto the task — exploitation indicators' real values
	 * and the Output Properties rows — in memory, without any I/O.
	 */
	public static void apply(GJaxbNode task, JSONObject values) {
		JSONArray indicators = values.optJSONArray("indicators");
		for (int i = 0; indicators != null && i < indicators.length(); i++) {
			JSONObject entry = indicators.getJSONObject(i);
			GJaxbProperty property = GenericModelHelper.findProperty(entry.getString("name"),
					task.getProperty());
			JSONObject indicator = property != null ? indicatorOf(property) : null;
			// Entries without a value, and names that no longer match an indicator property, are
			// left untouched. The whole indicator JSON is re-serialised so realValue is persisted
			// on the property.
			if (indicator != null && entry.has("value")) {
				// getDouble throws if the form value is not numeric.
				indicator.put("realValue", entry.getDouble("value"));
				property.setValue(indicator.toString());
			}
		}

		JSONArray outputs = values.optJSONArray("outputs");
		GJaxbProperty data = GenericModelHelper.findProperty(OUTPUT_PROPERTIES, task.getProperty());
		if (outputs != null && outputs.length() > 0 && data != null && data.getValue() != null
				&& data.getValue().trim().startsWith("[")) {
			JSONArray rows = new JSONArray(data.getValue());
			for (int i = 0; i < rows.length(); i++) {
				JSONArray row = rows.optJSONArray(i);
				String name = row != null ? cell(row, "name") : null;
				// Every form output whose name matches updates the row, so with duplicate names
				// the last one wins.
				for (int j = 0; name != null && j < outputs.length(); j++) {
					if (name.equals(outputs.getJSONObject(j).optString("name"))) {
						setCell(row, "value", outputs.getJSONObject(j).optString("value", ""));
					}
				}
			}
			// The rows are written back even if nothing matched, which normalises the stored JSON
			// text.
			data.setValue(rows.toString());
		}
	}

	/** Whether the task already holds an indicator {@code realValue}. */
	public static boolean hasFieldValues(GJaxbNode task) {
		for (GJaxbProperty property : task.getProperty()) {
			JSONObject indicator = indicatorOf(property);
			if (indicator != null && indicator.has("realValue") && !indicator.isNull("realValue")) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject indicatorOf(GJaxbProperty property) {
		String value = property.getValue();
		if (value == null || !value.trim().startsWith("{")) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(value);
			// Only JSON objects carrying a theoretic or simulated value count as indicators. Any
			// other property, or unparsable JSON, yields null and is skipped by every caller.
			return json.has("theoricValue") || json.has("simulatedValue") ? json : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** The expected value of an indicator: the precise value, or the optimization range middle. */
	static Double expectedOf(JSONObject indicator) {
		for (String target : new String[] { "theoricValue", "simulatedValue" }) {
			JSONObject value = indicator.optJSONObject(target);
			if (value == null) {
				continue;
			}
			if (value.has("precise") && !value.isNull("precise")) {
				double precise = value.optDouble("precise", Double.NaN);
				if (Double.isFinite(precise)) {
					return precise;
				}
			}
			Double middle = middleOf(rangesOf(value.optJSONArray("ranges")));
			if (middle != null) {
				return middle;
			}
		}
		return null;
	}

	/**
	 * The middle of a value that may span multiple disjoint ranges: the midpoint
	 * of their overall extent when it still falls inside one of them, otherwise
	 * the middle of the widest one.
	 */
	static Double middleOf(List<double[]> ranges) {
		if (ranges.isEmpty()) {
			return null;
		}
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (double[] range : ranges) {
			min = Math.min(min, range[0]);
			max = Math.max(max, range[1]);
		}
		double middle = (min + max) / 2;
		double[] widest = null;
		for (double[] range : ranges) {
			// When the overall midpoint falls in a gap between disjoint ranges, the widest range
			// is used instead. For ranges 0..2 and 8..20 the extent midpoint is 10, which lies
			// inside 8..20, so 10 is returned. For 0..2 and 18..20 the midpoint 10 is in the gap,
			// and ties keep the first, so this gives 1.
			if (range[0] <= middle && middle <= range[1]) {
				return middle;
			}
			// Strict comparison keeps the earliest range among equally wide ones.
			if (widest == null || (range[1] - range[0]) > (widest[1] - widest[0])) {
				widest = range;
			}
		}
		// widest is non-null here because the list was checked to be non-empty.
		return (widest[0] + widest[1]) / 2;
	}

	/** The {min,max} ranges of an indicator with finite bounds, each ordered low to high. */
	private static List<double[]> rangesOf(JSONArray ranges) {
		List<double[]> read = new ArrayList<>();
		for (int i = 0; ranges != null && i < ranges.length(); i++) {
			JSONObject range = ranges.optJSONObject(i);
			double min = range != null ? range.optDouble("min", Double.NaN) : Double.NaN;
			double max = range != null ? range.optDouble("max", Double.NaN) : Double.NaN;
			if (Double.isFinite(min) && Double.isFinite(max)) {
				// Each range is reordered so that a reversed min/max pair still yields low-to-high
				// bounds. A range missing either bound, or with a non-finite bound, is dropped.
				read.add(new double[] { Math.min(min, max), Math.max(min, max) });
			}
		}
		return read;
	}

	private static String expectedText(JSONObject indicator) {
		for (String target : new String[] { "theoricValue", "simulatedValue" }) {
			JSONObject value = indicator.optJSONObject(target);
			if (value == null) {
				continue;
			}
			if (value.has("precise") && Double.isFinite(value.optDouble("precise", Double.NaN))) {
				return shown(value.getDouble("precise"));
			}
			List<double[]> ranges = rangesOf(value.optJSONArray("ranges"));
			if (!ranges.isEmpty()) {
				List<String> texts = new ArrayList<>();
				ranges.forEach(range -> texts.add(shown(range[0]) + " – " + shown(range[1])));
				return String.join(", ", texts);
			}
		}
		return "";
	}

	/** Fills an empty output value from its metaModel: a choice list, or a typed default. */
	static String outputValue(String value, String metaModel) {
		if (value != null && !value.isBlank()) {
			return value;
		}
		// Malformed JSON that still starts with "{" throws here, unlike indicatorOf which swallows
		// parse errors.
		JSONObject meta = metaModel != null && metaModel.trim().startsWith("{") ? new JSONObject(metaModel)
				: new JSONObject();
		String type = meta.optString("type", "text").toLowerCase();
		// A choice from the metaModel takes precedence over the type default, whatever the type.
		String choice = firstChoice(meta.opt("values"));
		if (choice != null) {
			return choice;
		}
		return switch (type) {
			case "number", "slider" -> "0";
			case "slide_toggle", "checkbox" -> "true";
			// Date and time defaults use the system clock and default zone, so the results vary
			// between calls.
			case "date", "calendar" -> LocalDate.now().toString();
			case "time" -> LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
			case "datetime_local" -> LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"));
			default -> "Simulated";
		};
	}

	/** Walks nested choice values for the first non blank string. */
	private static String firstChoice(Object values) {
		if (values instanceof JSONObject object) {
			for (String key : object.keySet()) {
				// In an object only a non-blank string under key "value" is taken. Other keys are
				// searched recursively, in the order the JSON object iterates them.
				String found = "value".equals(key) && object.get(key) instanceof String text && !text.isBlank()
						? text
						: firstChoice(object.get(key));
				if (found != null) {
					return found;
				}
			}
		} else if (values instanceof JSONArray array) {
			for (int i = 0; i < array.length(); i++) {
				Object item = array.get(i);
				String found = item instanceof String text && !text.isBlank() ? text : firstChoice(item);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static List<JSONArray> outputRows(GJaxbNode task) {
		List<JSONArray> rows = new ArrayList<>();
		GJaxbProperty data = GenericModelHelper.findProperty(OUTPUT_PROPERTIES, task.getProperty());
		if (data == null || data.getValue() == null || !data.getValue().trim().startsWith("[")) {
			return rows;
		}
		JSONArray read = new JSONArray(data.getValue());
		for (int i = 0; i < read.length(); i++) {
			if (read.optJSONArray(i) != null) {
				rows.add(read.getJSONArray(i));
			}
		}
		return rows;
	}

	private static String cell(JSONArray row, String field) {
		for (int i = 0; i < row.length(); i++) {
			JSONObject cell = row.optJSONObject(i);
			if (cell != null && field.equals(cell.optString("name"))) {
				// An explicit JSON null reads as null, so outputValue treats it as empty and fills
				// a default.
				return cell.isNull("value") ? null : cell.optString("value");
			}
		}
		return null;
	}

	private static void setCell(JSONArray row, String field, String value) {
		for (int i = 0; i < row.length(); i++) {
			JSONObject cell = row.optJSONObject(i);
			if (cell != null && field.equals(cell.optString("name"))) {
				cell.put("value", value);
				return;
			}
		}
		// A row without a value cell gets one appended, so applying never loses a value.
		row.put(new JSONObject().put("name", field).put("value", value));
	}

	private static double round(double value) {
		// Rounds to two decimals half-up, for example 2.345 becomes 2.35. Because Math.round
		// returns a long, magnitudes beyond about 9.2e16 saturate.
		return Math.round(value * 100) / 100.0;
	}

	private static String shown(double value) {
		double rounded = round(value);
		// Whole numbers are shown without ".0", so 3.0 prints as "3" and 3.5 stays "3.5".
		return rounded == Math.rint(rounded) ? String.valueOf((long) rounded) : String.valueOf(rounded);
	}

}
