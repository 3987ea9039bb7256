package fr.belmerix.gind.rio.dw.resources;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computer-vision reading of PNG indoor plans : black wall ink is isolated from the PNG, cleaned by
 * morphological closing, and fitted onto the footprint either from the 2D corner coordinates
 * ("ul" / "ur" / "dl" keys) or, when the file has no such keys, by a systematic search maximising
 * the overlap between the plan's filled outline and the footprint.
 */
final class IndoorPlanReader {

	private static final Logger LOG = LoggerFactory.getLogger(IndoorPlanReader.class);

	/** Resolution of the binarised working image (metres per pixel). */
	private static final double WORK_METERS_PER_PIXEL = 0.03;

	private static final double MAX_DOUBLE_LINE_GAP = 0.30;

	private static final double MIN_WALL_THICKNESS = 0.08;

	/** Strokes shorter than this (metres) are removed from the wall ink. */
	private static final double MIN_STROKE_LENGTH = 1.0;

	/** Wall pieces shorter than this (metres) are dropped. */
	private static final double MIN_WALL_PIECE = 0.25;

	/** Luminance below which a pixel is wall ink. */
	private static final int WALL_INK_LUMINANCE = 70;

	/** Closing radius (metres) sealing the gaps in the walls before the outline is filled. */
	private static final double OUTLINE_CLOSING = 1.5;

	private IndoorPlanReader() {
	}

	record Placement(AffineTransform planToLocal, double score) {
	}

	// ------------------------------------------------------------------
	// placement
	// ------------------------------------------------------------------

	/** Affine PNG plane → local metres plane from the "ul" / "ur" / "dl" 2D coordinates. */
	static Placement placementFromCorners(JSONObject config, int width, int height, Frame frame) {
		JSONObject ul = config.optJSONObject("ul");
		JSONObject ur = config.optJSONObject("ur");
		JSONObject dl = config.optJSONObject("dl");
		// Any missing corner returns null, and the caller then falls back to the footprint fit.
		if (ul == null || ur == null || dl == null) {
			return null;
		}
		Point2D a = frame.toLocal(ul.getDouble("lat"), ul.getDouble("lng"));
		Point2D b = frame.toLocal(ur.getDouble("lat"), ur.getDouble("lng"));
		Point2D c = frame.toLocal(dl.getDouble("lat"), dl.getDouble("lng"));
		// Column one is the metres step for one pixel along x and column two for one pixel along
		// y, so ul maps to pixel (0,0), ur to (width,0) and dl to (0,height). For example, with ur
		// 20 m east of ul on a 1000 px wide image, scaleX is 0.02 m/px.
		AffineTransform transform = new AffineTransform((b.getX() - a.getX()) / width, (b.getY() - a.getY()) / width,
				(c.getX() - a.getX()) / height, (c.getY() - a.getY()) / height, a.getX(), a.getY());
		// A score of 1.0 marks a placement given by coordinates rather than one that was measured.
		return new Placement(transform, 1.0);
	}

	/**
	 * Best similarity (rotation, mirror, scale, translation) of the filled plan outline onto the
	 * footprint, with the score of the best placement (intersection over union of the outline with
	 * the footprint).
	 */
	static Placement fitOnFootprint(BufferedImage plan, List<Point2D> footprint) {
		Mask walls = wallMask(plan, 0);
		double planMetersPerPixel = walls.metersPerPixel;
		boolean[] outline = filledOutline(walls.mask, walls.width, walls.height, planMetersPerPixel);
		int outlineArea = 0;
		double cu = 0, cv = 0;
		for (int i = 0; i < outline.length; i++) {
			if (outline[i]) {
				outlineArea++;
				cu += i % walls.width;
				cv += i / walls.width;
			}
		}
		// Fewer than 50 filled work pixels is too little outline to fit, so no placement is
		// returned.
		if (outlineArea < 50) {
			return null;
		}
		cu /= outlineArea;
		cv /= outlineArea;
		Path2D.Double polygon = path(footprint);
		double footprintArea = Math.abs(signedArea(footprint));
		Point2D centroid = centroid(footprint);

		// Samples of the outline, centered on its centroid.
		List<double[]> samples = new ArrayList<>();
		// This keeps about 4000 samples. For example, an outline of 20000 px gives a stride of 5,
		// so every fifth pixel is kept.
		int stride = Math.max(1, outlineArea / 4000);
		int seen = 0;
		for (int i = 0; i < outline.length; i++) {
			if (outline[i] && seen++ % stride == 0) {
				samples.add(new double[] { i % walls.width - cu, i / walls.width - cv });
			}
		}
		// This is the scale that gives the outline the footprint's area: √(footprint m² / outline
		// px).
		double baseScale = Math.sqrt(footprintArea / outlineArea);
		double orientation = dominantOrientation(footprint);
		double bestScore = -1;
		AffineTransform best = null;
		for (boolean mirror : new boolean[] { false, true }) {
			for (int quarter = 0; quarter < 4; quarter++) {
				// Orientation from the footprint edges ± 2°, scale ± 15 %.
				for (double delta = -2; delta <= 2; delta++) {
					double degrees = orientation + quarter * 90 + delta;
					// This tries 7 factors, 0.85 to 1.15. The 1.151 bound lets the last step
					// through despite floating-point drift in the repeated += 0.05.
					for (double factor = 0.85; factor <= 1.151; factor += 0.05) {
						double scale = baseScale * factor;
						AffineTransform t = transform(centroid, degrees, mirror, scale);
						// Each sample stands for stride work pixels of scale² m² each. This lets
						// the sample count be compared with the footprint area in m².
						double score = score(t, samples, polygon, footprintArea, scale * scale * stride);
						if (score > bestScore) {
							bestScore = score;
							best = t;
						}
					}
				}
			}
		}
		// Translation refinement around the best rotation / scale.
		AffineTransform refined = best;
		// This is a 25 × 25 grid of shifts in 0.25 m steps over ±3 m. Rotation and scale stay
		// fixed.
		for (double dx = -3; dx <= 3; dx += 0.25) {
			for (double dy = -3; dy <= 3; dy += 0.25) {
				AffineTransform t = AffineTransform.getTranslateInstance(dx, dy);
				t.concatenate(best);
				double score = score(t, samples, polygon, footprintArea,
						Math.abs(best.getDeterminant()) * stride);
				if (score > bestScore) {
					bestScore = score;
					refined = t;
				}
			}
		}
		AffineTransform planToLocal = new AffineTransform(refined);
		planToLocal.concatenate(AffineTransform.getTranslateInstance(-cu, -cv));
		// Concatenation applies right to left: plan pixel → work pixel → centred on the outline
		// centroid → fitted local metres. This must match how the samples were built.
		planToLocal.concatenate(walls.planToWorkTransform());
		LOG.info("Indoor plan placed on the footprint: IoU {}", Math.round(bestScore * 100) / 100.0);
		return new Placement(planToLocal, bestScore);
	}

	/** Dominant edge orientation of the polygon, folded to [0, 90). */
	static double dominantOrientation(List<Point2D> polygon) {
		double[] weights = new double[90];
		for (int i = 0; i < polygon.size(); i++) {
			Point2D a = polygon.get(i), b = polygon.get((i + 1) % polygon.size());
			double length = a.distance(b);
			double angle = Math.toDegrees(Math.atan2(b.getY() - a.getY(), b.getX() - a.getX()));
			// The angle is folded so that opposite and perpendicular edges share a bin. For
			// example, -30° gives 60° and 135° gives 45°.
			int bin = (int) Math.floor((angle % 90 + 90) % 90);
			// Soft vote over neighbouring 1° bins.
			for (int d = -2; d <= 2; d++) {
				// Triangular weights 1,2,3,2,1 times the edge length, wrapping around at 0/90.
				weights[(bin + d + 90) % 90] += length * (3 - Math.abs(d));
			}
		}
		int best = 0;
		for (int i = 1; i < 90; i++) {
			if (weights[i] > weights[best]) {
				best = i;
			}
		}
		// Length-weighted mean angle (± 3° around the winning bin) for sub-degree precision.
		double sum = 0, total = 0;
		for (int i = 0; i < polygon.size(); i++) {
			Point2D a = polygon.get(i), b = polygon.get((i + 1) % polygon.size());
			double angle = Math.toDegrees(Math.atan2(b.getY() - a.getY(), b.getX() - a.getX()));
			angle = (angle % 90 + 90) % 90;
			double diff = angle - best;
			// The difference is wrapped into (-45, 45] so bins near 0 and 89 count as neighbours.
			// For example, best 1 and angle 89 give -2.
			if (diff > 45) {
				diff -= 90;
			}
			if (diff < -45) {
				diff += 90;
			}
			if (Math.abs(diff) <= 3) {
				sum += diff * a.distance(b);
				total += a.distance(b);
			}
		}
		// With no edge within 3°, the winning bin's integer angle is returned.
		return best + (total > 0 ? sum / total : 0);
	}

	private static AffineTransform transform(Point2D centroid, double degrees, boolean mirror, double scale) {
		AffineTransform t = AffineTransform.getTranslateInstance(centroid.getX(), centroid.getY());
		t.rotate(Math.toRadians(degrees));
		// The negative y scale turns the image's downward rows into the upward local y. Mirroring
		// also negates x.
		t.scale(mirror ? -scale : scale, -scale);
		return t;
	}

	/** Intersection over union between the transformed outline samples and the footprint. */
	private static double score(AffineTransform t, List<double[]> samples, Path2D.Double polygon, double footprintArea,
			double sampleArea) {
		int inside = 0;
		double[] point = new double[2];
		for (double[] sample : samples) {
			t.transform(sample, 0, point, 0, 1);
			if (polygon.contains(point[0], point[1])) {
				inside++;
			}
		}
		double intersection = inside * sampleArea;
		double outlineArea = samples.size() * sampleArea;
		// Intersection over union: 1 means the sampled outline exactly covers the footprint, and 0
		// means no overlap.
		return intersection / (outlineArea + footprintArea - intersection);
	}

	// ------------------------------------------------------------------
	// walls
	// ------------------------------------------------------------------

	/** Wall slabs (local metres plane quads) from the rectangles covering the wall mask. */
	static List<List<Point2D>> walls(BufferedImage plan, Placement placement, List<Point2D> footprint) {
		// This is the square root of |det|, the metres per plan pixel. It assumes the placement
		// scales both axes alike.
		double planMetersPerPixel = Math.sqrt(Math.abs(placement.planToLocal().getDeterminant()));
		Mask walls = wallMask(plan, planMetersPerPixel);
		AffineTransform workToLocal = new AffineTransform(placement.planToLocal());
		workToLocal.concatenate(walls.workToPlan());
		List<List<Point2D>> result = new ArrayList<>();
		// At 0.03 m/px, 0.25 m is 8 work pixels. Rectangles whose longer side is under that are
		// dropped.
		int minPiece = Math.max(1, (int) Math.round(MIN_WALL_PIECE / walls.metersPerPixel));
		for (int[] rect : rectangles(walls.mask, walls.width, walls.height)) {
			int x0 = rect[0], y0 = rect[1], x1 = rect[2], y1 = rect[3];
			// The rectangle ends are exclusive, so x1 - x0 is the width in pixels.
			if (Math.max(x1 - x0, y1 - y0) < minPiece) {
				continue; // too short to be a wall piece
			}
			double[] corners = { x0, y0, x1, y0, x1, y1, x0, y1 };
			double[] local = new double[8];
			workToLocal.transform(corners, 0, local, 0, 4);
			List<Point2D> wall = new ArrayList<>();
			for (int k = 0; k < 4; k++) {
				wall.add(new Point2D.Double(local[2 * k], local[2 * k + 1]));
			}
			result.add(wall);
		}
		LOG.info("Indoor plan: {} wall piece(s)", result.size());
		return result;
	}

	// ------------------------------------------------------------------
	// floors
	// ------------------------------------------------------------------

	/** Floor surfaces as grid cells (20 cm) lying mostly inside the filled outline. */
	static List<List<Point2D>> floors(BufferedImage plan, Placement placement) {
		double planMetersPerPixel = Math.sqrt(Math.abs(placement.planToLocal().getDeterminant()));
		Mask walls = wallMask(plan, planMetersPerPixel);
		boolean[] inside = filledOutline(walls.mask, walls.width, walls.height, walls.metersPerPixel);
		// At 0.03 m/px a 20 cm cell is round(6.67) = 7 work pixels. The grid size is rounded up so
		// edge cells are kept, even if partial.
		int cell = Math.max(1, (int) Math.round(0.20 / walls.metersPerPixel));
		int width = (walls.width + cell - 1) / cell, height = (walls.height + cell - 1) / cell;
		boolean[] grid = new boolean[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int count = 0, total = 0;
				for (int dy = 0; dy < cell && y * cell + dy < walls.height; dy++) {
					for (int dx = 0; dx < cell && x * cell + dx < walls.width; dx++) {
						total++;
						if (inside[(y * cell + dy) * walls.width + x * cell + dx]) {
							count++;
						}
					}
				}
				// The cell needs strictly more than half of its real pixels inside. Partial border
				// cells count only the pixels that exist.
				grid[y * width + x] = count * 2 > total;
			}
		}
		AffineTransform gridToLocal = new AffineTransform(placement.planToLocal());
		gridToLocal.concatenate(walls.workToPlan());
		// Grid corners are cell indexes, so scaling by cell turns them back into work pixels
		// before the work → plan → local chain.
		gridToLocal.concatenate(AffineTransform.getScaleInstance(cell, cell));
		List<List<Point2D>> result = new ArrayList<>();
		for (int[] rect : rectangles(grid, width, height)) {
			double[] corners = { rect[0], rect[1], rect[2], rect[1], rect[2], rect[3], rect[0], rect[3] };
			double[] local = new double[8];
			gridToLocal.transform(corners, 0, local, 0, 4);
			List<Point2D> floor = new ArrayList<>();
			for (int k = 0; k < 4; k++) {
				floor.add(new Point2D.Double(local[2 * k], local[2 * k + 1]));
			}
			result.add(floor);
		}
		return result;
	}

	// ------------------------------------------------------------------
	// indoor levels
	// ------------------------------------------------------------------

	/**
	 * Indoor levels as JSON : for each placed plan, its walls, facades and floors in local metres,
	 * the texture mapping of the plan image, and the footprint outline of the first placed level.
	 */
	static JSONObject indoor(List<PlanInput> plans, JSONArray points, JSONObject config2D) throws Exception {
		Frame frame = Frame.of(points);
		List<Point2D> footprint = frame.toLocal(points);
		// Integer altitudes below the plan count are level indexes rather than metres.
		double[] altitudes = new double[plans.size()];
		boolean levelIndexes = true;
		for (int i = 0; i < plans.size(); i++) {
			altitudes[i] = plans.get(i).altitude();
			// Altitudes count as indexes only if every one is an integer below the plan count. For
			// example, three plans at 0, 1, 2 give z 0, 3, 6 m, while an altitude of 3 among three
			// plans makes them all metres.
			levelIndexes &= altitudes[i] == Math.rint(altitudes[i]) && altitudes[i] < plans.size();
		}
		JSONArray levels = new JSONArray();
		JSONArray outline = new JSONArray();
		for (int i = 0; i < plans.size(); i++) {
			PlanInput input = plans.get(i);
			BufferedImage plan = input.image();
			// When config2D holds the corners, the same corners are applied to every level.
			Placement placement = config2D != null
					? placementFromCorners(config2D, plan.getWidth(), plan.getHeight(), frame) : null;
			if (placement == null) {
				placement = fitOnFootprint(plan, footprint);
			}
			if (placement == null) {
				continue;
			}
			// A single plan is never scaled as an index, so its altitude is used as given.
			double z = levelIndexes && plans.size() > 1 ? altitudes[i] * 3.0 : altitudes[i];
			// Level height : distance to the next level above, at most 3 m.
			double height = 3.0;
			for (int k = 0; k < plans.size(); k++) {
				double other = levelIndexes && plans.size() > 1 ? altitudes[k] * 3.0 : altitudes[k];
				// Only strictly higher levels shorten the height. The top level keeps 3 m.
				if (other > z) {
					height = Math.min(height, other - z);
				}
			}
			AffineTransform localToPlan = placement.planToLocal().createInverse();
			double w = plan.getWidth(), h = plan.getHeight();
			// Local metres → image texture coordinates (v axis flipped).
			JSONArray uv = new JSONArray().put(localToPlan.getScaleX() / w).put(localToPlan.getShearX() / w)
					.put(localToPlan.getTranslateX() / w).put(-localToPlan.getShearY() / h)
					.put(-localToPlan.getScaleY() / h).put(1.0 - localToPlan.getTranslateY() / h);
			List<List<Point2D>> walls = walls(plan, placement, footprint);
			List<List<Point2D>> floors = floors(plan, placement);
			// The footprint outline comes only from the first level that was placed. Later levels
			// leave it unchanged.
			if (outline.isEmpty()) {
				for (List<Point2D> floor : floors) {
					JSONArray polygon = new JSONArray();
					for (Point2D point : floor) {
						polygon.put(frame.toLatLng(point));
					}
					outline.put(polygon);
				}
			}
			// The height is floored at 2.2 m, even when two levels are closer.
			levels.put(new JSONObject().put("name", input.name()).put("z", z).put("height", Math.max(2.2, height))
					.put("walls", toJson(walls)).put("facades", toJson(facades(walls, floors)))
					.put("floors", toJson(floors)).put("image", input.imagePath()).put("uv", uv)
					.put("fit", Math.round(placement.score() * 100.0) / 100.0));
		}
		return new JSONObject().put("levels", levels).put("footprint", outline);
	}

	/**
	 * Outer faces of the wall pieces : sides at least 0.5 m long with no floor 45 cm beyond them,
	 * as segments offset 1 cm outwards.
	 */
	static List<List<Point2D>> facades(List<List<Point2D>> walls, List<List<Point2D>> floors) {
		Area floorArea = new Area();
		for (List<Point2D> floor : floors) {
			floorArea.add(new Area(path(floor)));
		}
		List<List<Point2D>> result = new ArrayList<>();
		for (List<Point2D> wall : walls) {
			Point2D center = centroid(wall);
			for (int k = 0; k < wall.size(); k++) {
				Point2D a = wall.get(k), b = wall.get((k + 1) % wall.size());
				double length = a.distance(b);
				// Sides under 0.5 m, such as wall ends, are not facades.
				if (length < 0.5) {
					continue;
				}
				double dx = (b.getX() - a.getX()) / length, dy = (b.getY() - a.getY()) / length;
				double mx = (a.getX() + b.getX()) / 2.0, my = (a.getY() + b.getY()) / 2.0;
				// Normal pointing away from the wall centre.
				double nx = dy, ny = -dx;
				if ((mx - center.getX()) * nx + (my - center.getY()) * ny < 0.0) {
					nx = -nx;
					ny = -ny;
				}
				// A floor 45 cm outwards means the side faces a room, not the outside.
				if (floorArea.contains(mx + nx * 0.45, my + ny * 0.45)) {
					continue;
				}
				Point2D from = a, to = b;
				// Endpoints are ordered so the outward normal lies on the right of from → to,
				// giving every facade the same winding.
				if (dy * nx - dx * ny < 0.0) {
					from = b;
					to = a;
				}
				result.add(List.of(new Point2D.Double(from.getX() + nx * 0.01, from.getY() + ny * 0.01),
						new Point2D.Double(to.getX() + nx * 0.01, to.getY() + ny * 0.01)));
			}
		}
		return result;
	}

	record PlanInput(String name, double altitude, BufferedImage image, String imagePath) {
	}

	/** Polygons as JSON arrays of [x, y] points rounded to the millimetre. */
	private static JSONArray toJson(List<List<Point2D>> polygons) {
		JSONArray result = new JSONArray();
		for (List<Point2D> polygon : polygons) {
			JSONArray points = new JSONArray();
			for (Point2D point : polygon) {
				points.put(new JSONArray().put(Math.round(point.getX() * 1000.0) / 1000.0)
						.put(Math.round(point.getY() * 1000.0) / 1000.0));
			}
			result.put(points);
		}
		return result;
	}

	// ------------------------------------------------------------------
	// wall mask
	// ------------------------------------------------------------------

	/** Wall ink as a binary mask in "work" pixels, no finer than {@link #WORK_METERS_PER_PIXEL}. */
	record Mask(boolean[] mask, int width, int height, double metersPerPixel, double planToWork, int pad) {
		/** PNG plane → work image : scale then margin. */
		AffineTransform planToWorkTransform() {
			AffineTransform t = AffineTransform.getTranslateInstance(pad, pad);
			t.scale(planToWork, planToWork);
			return t;
		}

		AffineTransform workToPlan() {
			AffineTransform t = AffineTransform.getScaleInstance(1 / planToWork, 1 / planToWork);
			t.translate(-pad, -pad);
			return t;
		}
	}

	static Mask wallMask(BufferedImage plan, double planMetersPerPixel) {
		int width0 = plan.getWidth(), height0 = plan.getHeight();
		// Wall ink : dark AND achromatic pixels.
		boolean[] ink = new boolean[width0 * height0];
		// Coloured ink : the door symbols.
		boolean[] doorInk = new boolean[width0 * height0];
		int[] rgb = plan.getRGB(0, 0, width0, height0, null, 0, width0);
		for (int i = 0; i < rgb.length; i++) {
			// Pixels count only above half opacity, so transparent backgrounds never become ink.
			int alpha = (rgb[i] >>> 24) & 255;
			int r = (rgb[i] >> 16) & 255, g = (rgb[i] >> 8) & 255, b = rgb[i] & 255;
			double luminance = 0.299 * r + 0.587 * g + 0.114 * b;
			// A pixel is coloured when its channel spread exceeds 60. Otherwise it is grey or
			// black.
			boolean coloured = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 60;
			ink[i] = alpha > 128 && luminance < WALL_INK_LUMINANCE && !coloured;
			doorInk[i] = alpha > 128 && coloured && luminance < 200;
		}
		if (planMetersPerPixel <= 0) {
			// With no known scale, the longer image side is taken as 30 m. For example, 1500 px
			// gives 0.02 m/px.
			planMetersPerPixel = 30.0 / Math.max(width0, height0);
		}
		// Small detached strokes (labels, dimension lines, symbols) are removed.
		int minLength = (int) Math.round(MIN_STROKE_LENGTH / planMetersPerPixel);
		boolean[] linked = new boolean[ink.length];
		for (int i = 0; i < ink.length; i++) {
			// Door symbols are joined to the walls here so that a wall split by a door is not
			// judged as small strokes. Only the achromatic ink is kept afterwards.
			linked[i] = ink[i] || doorInk[i]; // coloured openings touch the wall : same component
		}
		removeSmallComponents(linked, width0, height0, minLength);
		for (int i = 0; i < ink.length; i++) {
			ink[i] &= linked[i];
		}
		// Downsample to the work scale.
		double planToWork = Math.min(1.0, planMetersPerPixel / WORK_METERS_PER_PIXEL);
		int innerWidth = Math.max(1, (int) Math.round(width0 * planToWork));
		int innerHeight = Math.max(1, (int) Math.round(height0 * planToWork));
		double metersPerPixel = planMetersPerPixel / planToWork;
		// Margin so the morphology near the image border is not cut off.
		int pad = (int) Math.ceil(2.0 / metersPerPixel) + 2;
		int width = innerWidth + 2 * pad, height = innerHeight + 2 * pad;
		boolean[] inner = downscale(ink, width0, height0, innerWidth, innerHeight);
		boolean[] mask = new boolean[width * height];
		for (int y = 0; y < innerHeight; y++) {
			System.arraycopy(inner, y * innerWidth, mask, (y + pad) * width + pad, innerWidth);
		}
		// Closing seals the small gaps in the wall bands ; opening, at a smaller radius, then
		// removes the bands thinner than its radius.
		int close = Math.max(1, (int) Math.round(0.15 / metersPerPixel));
		int open = Math.max(1, (int) Math.round(0.04 / metersPerPixel));
		boolean[] innerDoors = downscale(doorInk, width0, height0, innerWidth, innerHeight);
		boolean[] doors = new boolean[width * height];
		for (int y = 0; y < innerHeight; y++) {
			System.arraycopy(innerDoors, y * innerWidth, doors, (y + pad) * width + pad, innerWidth);
		}
		// Closing comes before opening. Otherwise opening would first delete thin wall pieces that
		// closing could have joined.
		mask = Morphology.erode(Morphology.dilate(mask, width, height, close), width, height, close);
		mask = Morphology.dilate(Morphology.erode(mask, width, height, open), width, height, open);
		// Door cutting runs on the cleaned mask, so the coverage tests see the sealed walls.
		cutDoorOpenings(mask, doors, width, height, metersPerPixel);
		return new Mask(mask, width, height, metersPerPixel, planToWork, pad);
	}

	/** Doors seen as coloured symbols : clear the wall band next to each door symbol. */
	private static void cutDoorOpenings(boolean[] walls, boolean[] doors, int width, int height,
			double metersPerPixel) {
		// At 0.03 m/px this gives depth 15, near 5 and reach 10 px. Symbols from 17 to 100 px are
		// kept.
		int depth = Math.max(2, (int) Math.round(0.45 / metersPerPixel));
		int near = Math.max(1, (int) Math.round(0.15 / metersPerPixel));
		int reach = Math.max(2, (int) Math.round(0.30 / metersPerPixel));
		int min = (int) Math.round(0.5 / metersPerPixel);
		int max = (int) Math.round(3.0 / metersPerPixel);
		for (int[] box : componentBoxes(doors, width, height)) {
			int x0 = box[0], y0 = box[1], x1 = box[2], y1 = box[3];
			int size = Math.max(x1 - x0, y1 - y0);
			if (size < min || size > max) {
				continue;
			}
			// Densely filled coloured boxes are skipped.
			if (coverage(doors, width, height, new int[] { x0, y0, x1, y1 }) > 0.35) {
				continue;
			}
			// Wall bands on the four sides of the symbol : top, bottom, left, right.
			int[][] strips = { { x0, y0 - depth, x1, y0 + 1 }, { x0, y1 - 1, x1, y1 + depth },
					{ x0 - depth, y0, x0 + 1, y1 }, { x1 - 1, y0, x1 + depth, y1 } };
			int[][] against = { { x0, y0 - near, x1, y0 + 1 }, { x0, y1 - 1, x1, y1 + near },
					{ x0 - near, y0, x0 + 1, y1 }, { x1 - 1, y0, x1 + near, y1 } };
			// An opening already present in the walls : one side is empty in its middle while the
			// wall continues beyond both ends of that side.
			int[][][] beyond = {
					{ { x0 - reach, y0 - near, x0 - 1, y0 + near }, { x1 + 1, y0 - near, x1 + reach, y0 + near } },
					{ { x0 - reach, y1 - near, x0 - 1, y1 + near }, { x1 + 1, y1 - near, x1 + reach, y1 + near } },
					{ { x0 - near, y0 - reach, x0 + near, y0 - 1 }, { x0 - near, y1 + 1, x0 + near, y1 + reach } },
					{ { x1 - near, y0 - reach, x1 + near, y0 - 1 }, { x1 - near, y1 + 1, x1 + near, y1 + reach } } };
			int quarterX = (x1 - x0) / 4, quarterY = (y1 - y0) / 4;
			int[][] middle = { { x0 + quarterX, y0 - near, x1 - quarterX, y0 + near },
					{ x0 + quarterX, y1 - near, x1 - quarterX, y1 + near },
					{ x0 - near, y0 + quarterY, x0 + near, y1 - quarterY },
					{ x1 - near, y0 + quarterY, x1 + near, y1 - quarterY } };
			boolean drawn = false;
			for (int i = 0; i < strips.length && !drawn; i++) {
				// If the walls already show a gap at the middle of one side while they continue
				// past both ends, nothing is cut.
				drawn = coverage(walls, width, height, middle[i]) < 0.05
						&& coverage(walls, width, height, beyond[i][0]) >= 0.20
						&& coverage(walls, width, height, beyond[i][1]) >= 0.20;
			}
			if (drawn) {
				continue;
			}
			// Clear the band on the side most covered by wall.
			int best = -1;
			double bestCoverage = 0;
			for (int i = 0; i < strips.length; i++) {
				double coverage = coverage(walls, width, height, against[i]);
				if (coverage > bestCoverage) {
					bestCoverage = coverage;
					best = i;
				}
			}
			// At least 12 % wall next to the symbol is needed. Otherwise the symbol does not touch
			// a wall.
			if (best < 0 || bestCoverage < 0.12) {
				continue;
			}
			int[] strip = strips[best];
			// The strip bounds are inclusive and clamped to the mask.
			for (int y = Math.max(0, strip[1]); y <= Math.min(height - 1, strip[3]); y++) {
				for (int x = Math.max(0, strip[0]); x <= Math.min(width - 1, strip[2]); x++) {
					walls[y * width + x] = false;
				}
			}
		}
	}

	/**
	 * Box bounds are inclusive. Pixels outside the mask still count in the total as uncovered,
	 * which lowers coverage near edges.
	 */
	private static double coverage(boolean[] mask, int width, int height, int[] box) {
		int total = 0, covered = 0;
		for (int y = box[1]; y <= box[3]; y++) {
			for (int x = box[0]; x <= box[2]; x++) {
				total++;
				if (x >= 0 && y >= 0 && x < width && y < height && mask[y * width + x]) {
					covered++;
				}
			}
		}
		return total == 0 ? 0 : (double) covered / total;
	}

	/** Bounding boxes of the 8-connected components of the mask. */
	private static List<int[]> componentBoxes(boolean[] mask, int width, int height) {
		List<int[]> boxes = new ArrayList<>();
		boolean[] visited = new boolean[mask.length];
		ArrayDeque<Integer> queue = new ArrayDeque<>();
		for (int start = 0; start < mask.length; start++) {
			if (!mask[start] || visited[start]) {
				continue;
			}
			// The box is {minX, minY, maxX, maxY} with inclusive maxima.
			int[] box = { Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1 };
			queue.add(start);
			visited[start] = true;
			while (!queue.isEmpty()) {
				int i = queue.poll();
				int x = i % width, y = i / width;
				box[0] = Math.min(box[0], x);
				box[1] = Math.min(box[1], y);
				box[2] = Math.max(box[2], x);
				box[3] = Math.max(box[3], y);
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						int nx = x + dx, ny = y + dy;
						if (nx < 0 || ny < 0 || nx >= width || ny >= height) {
							continue;
						}
						int n = ny * width + nx;
						if (mask[n] && !visited[n]) {
							visited[n] = true;
							queue.add(n);
						}
					}
				}
			}
			boxes.add(box);
		}
		return boxes;
	}

	/** Nearest-neighbour rescale of a binary mask. */
	private static boolean[] downscale(boolean[] mask, int width0, int height0, int width, int height) {
		boolean[] result = new boolean[width * height];
		for (int y = 0; y < height0; y++) {
			// Long arithmetic keeps y * height from overflowing int on large images. Any set
			// source pixel sets its target, so thin lines survive the shrink.
			int ty = Math.min(height - 1, (int) ((long) y * height / height0));
			for (int x = 0; x < width0; x++) {
				if (mask[y * width0 + x]) {
					result[ty * width + Math.min(width - 1, (int) ((long) x * width / width0))] = true;
				}
			}
		}
		return result;
	}

	/** Clears the components whose bounding box is shorter than minLength in both dimensions. */
	private static void removeSmallComponents(boolean[] mask, int width, int height, int minLength) {
		boolean[] visited = new boolean[mask.length];
		ArrayDeque<Integer> queue = new ArrayDeque<>();
		List<Integer> component = new ArrayList<>();
		for (int start = 0; start < mask.length; start++) {
			if (!mask[start] || visited[start]) {
				continue;
			}
			component.clear();
			queue.add(start);
			visited[start] = true;
			int minX = Integer.MAX_VALUE, maxX = -1, minY = Integer.MAX_VALUE, maxY = -1;
			while (!queue.isEmpty()) {
				int i = queue.poll();
				component.add(i);
				int x = i % width, y = i / width;
				minX = Math.min(minX, x);
				maxX = Math.max(maxX, x);
				minY = Math.min(minY, y);
				maxY = Math.max(maxY, y);
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						int nx = x + dx, ny = y + dy;
						if (nx < 0 || ny < 0 || nx >= width || ny >= height) {
							continue;
						}
						int n = ny * width + nx;
						if (mask[n] && !visited[n]) {
							visited[n] = true;
							queue.add(n);
						}
					}
				}
			}
			// The extent is max - min, so a component must span at least minLength + 1 pixels in
			// one direction to stay.
			if (maxX - minX < minLength && maxY - minY < minLength) {
				for (int i : component) {
					mask[i] = false;
				}
			}
		}
	}

	// ------------------------------------------------------------------
	// filled outline
	// ------------------------------------------------------------------

	/** Filled building outline : the background connected to the mask border is the outside, the
	 * rest (walls and enclosed voids included) is where a building exists. */
	static boolean[] filledOutline(boolean[] walls, int width, int height, double metersPerPixel) {
		// Closing first, so gaps in the walls do not let the outside leak in.
		int close = Math.max(1, (int) Math.round(OUTLINE_CLOSING / metersPerPixel));
		boolean[] closed = Morphology.erode(Morphology.dilate(walls, width, height, close), width, height, close);
		boolean[] outside = new boolean[walls.length];
		ArrayDeque<Integer> queue = new ArrayDeque<>();
		// The flood starts from every border pixel. The padding makes the border background in
		// practice.
		for (int x = 0; x < width; x++) {
			seed(queue, outside, closed, x);
			seed(queue, outside, closed, (height - 1) * width + x);
		}
		for (int y = 0; y < height; y++) {
			seed(queue, outside, closed, y * width);
			seed(queue, outside, closed, y * width + width - 1);
		}
		while (!queue.isEmpty()) {
			int i = queue.poll();
			int x = i % width, y = i / width;
			// This flood is 4-connected, so a diagonal gap between wall pixels does not leak.
			if (x > 0) {
				seed(queue, outside, closed, i - 1);
			}
			if (x + 1 < width) {
				seed(queue, outside, closed, i + 1);
			}
			if (y > 0) {
				seed(queue, outside, closed, i - width);
			}
			if (y + 1 < height) {
				seed(queue, outside, closed, i + width);
			}
		}
		boolean[] inside = new boolean[walls.length];
		for (int i = 0; i < inside.length; i++) {
			// Walls, rooms and any enclosed holes all count as inside.
			inside[i] = !outside[i];
		}
		return inside;
	}

	private static void seed(ArrayDeque<Integer> queue, boolean[] outside, boolean[] closed, int i) {
		if (!outside[i] && !closed[i]) {
			outside[i] = true;
			queue.add(i);
		}
	}

	// ------------------------------------------------------------------
	// rectangles
	// ------------------------------------------------------------------

	/** Rectangles covering the mask (scanline runs merged vertically). */
	private static List<int[]> rectangles(boolean[] mask, int width, int height) {
		List<int[]> done = new ArrayList<>(); // {x0, y0, x1, y1}
		List<int[]> open = new ArrayList<>();
		// The extra pass at y == height finds no runs, so every still-open rectangle is closed
		// into done.
		for (int y = 0; y <= height; y++) {
			List<int[]> runs = new ArrayList<>();
			for (int x = 0; y < height && x < width;) {
				if (!mask[y * width + x]) {
					x++;
					continue;
				}
				int start = x;
				while (x < width && mask[y * width + x]) {
					x++;
				}
				runs.add(new int[] { start, x });
			}
			List<int[]> next = new ArrayList<>();
			for (int[] rect : open) {
				int[] same = null;
				// ± 1 px tolerance on the x ends absorbs boundary noise.
				for (int[] run : runs) {
					// A rectangle keeps the x ends of its first run even when later runs differ by
					// one pixel.
					if (Math.abs(run[0] - rect[0]) <= 1 && Math.abs(run[1] - rect[2]) <= 1) {
						same = run;
						break;
					}
				}
				if (same != null) {
					runs.remove(same);
					// y1 is exclusive: one past the last row covered.
					rect[3] = y + 1;
					next.add(rect);
				} else {
					done.add(rect);
				}
			}
			for (int[] run : runs) {
				next.add(new int[] { run[0], y, run[1], y + 1 });
			}
			open = next;
		}
		return done;
	}

	// ------------------------------------------------------------------
	// geometry helpers
	// ------------------------------------------------------------------

	/** Local metres frame around the mean of the footprint points. */
	record Frame(double lat0, double lng0) {

		static Frame of(JSONArray points) {
			double lat = 0, lng = 0;
			for (int i = 0; i < points.length(); i++) {
				lat += points.getJSONObject(i).getDouble("lat");
				lng += points.getJSONObject(i).getDouble("lng");
			}
			// Empty points divide by zero and give NaN.
			return new Frame(lat / points.length(), lng / points.length());
		}

		Point2D toLocal(double lat, double lng) {
			// These are metres per degree of latitude and longitude, with longitude shrunk by
			// cos(lat0): a flat approximation that holds near the mean point.
			return new Point2D.Double((lng - lng0) * 111_320 * Math.cos(Math.toRadians(lat0)),
					(lat - lat0) * 110_540);
		}

		JSONObject toLatLng(Point2D local) {
			return new JSONObject().put("lat", lat0 + local.getY() / 110_540)
					.put("lng", lng0 + local.getX() / (111_320 * Math.cos(Math.toRadians(lat0))));
		}

		List<Point2D> toLocal(JSONArray points) {
			List<Point2D> result = new ArrayList<>();
			for (int i = 0; i < points.length(); i++) {
				result.add(toLocal(points.getJSONObject(i).getDouble("lat"),
						points.getJSONObject(i).getDouble("lng")));
			}
			return result;
		}
	}

	static Path2D.Double path(List<Point2D> points) {
		Path2D.Double path = new Path2D.Double();
		for (int i = 0; i < points.size(); i++) {
			if (i == 0) {
				path.moveTo(points.get(i).getX(), points.get(i).getY());
			} else {
				path.lineTo(points.get(i).getX(), points.get(i).getY());
			}
		}
		path.closePath();
		return path;
	}

	private static double signedArea(List<Point2D> points) {
		double area = 0;
		for (int i = 0; i < points.size(); i++) {
			Point2D a = points.get(i), b = points.get((i + 1) % points.size());
			area += a.getX() * b.getY() - b.getX() * a.getY();
		}
		return area / 2.0;
	}

	private static Point2D centroid(List<Point2D> points) {
		double area = signedArea(points), cx = 0, cy = 0;
		if (Math.abs(area) < 1e-9) {
			// A zero-area polygon has no area centroid, so its first point is used.
			return points.get(0);
		}
		for (int i = 0; i < points.size(); i++) {
			Point2D a = points.get(i), b = points.get((i + 1) % points.size());
			double cross = a.getX() * b.getY() - b.getX() * a.getY();
			cx += (a.getX() + b.getX()) * cross;
			cy += (a.getY() + b.getY()) * cross;
		}
		// This is the shoelace centroid. Dividing by the signed area makes it correct for either
		// winding.
		return new Point2D.Double(cx / (6 * area), cy / (6 * area));
	}

	private static double distanceToOutline(List<Point2D> polygon, double x, double y) {
		double best = Double.MAX_VALUE;
		for (int i = 0; i < polygon.size(); i++) {
			Point2D a = polygon.get(i), b = polygon.get((i + 1) % polygon.size());
			best = Math.min(best, Line2D.ptSegDist(a.getX(), a.getY(), b.getX(), b.getY(), x, y));
		}
		return best;
	}

	/**
	 * Square picture of one plan over the footprint : the PNG image translucent, the walkable
	 * floors (yellow), the footprint (red) and the vectorised walls (blue).
	 */
	static BufferedImage debugPicture(List<Point2D> footprint, List<List<Point2D>> walls, BufferedImage plan,
			Placement placement, List<List<Point2D>> floors) {
		int size = 900;
		Rectangle2D box = path(footprint).getBounds2D();
		for (List<Point2D> wall : walls) {
			box.add(path(wall).getBounds2D());
		}
		double scale = (size - 40) / Math.max(box.getWidth(), box.getHeight());
		// This flips y so local north points up, with a 20 px margin on each side.
		AffineTransform view = new AffineTransform(scale, 0, 0, -scale, 20 - box.getMinX() * scale,
				20 + box.getMaxY() * scale);
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, size, size);
		AffineTransform planView = new AffineTransform(view);
		planView.concatenate(placement.planToLocal());
		Composite composite = g.getComposite();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.35f));
		g.drawImage(plan, planView, null);
		g.setComposite(composite);
		g.setColor(new Color(255, 200, 0, 70));
		for (List<Point2D> floor : floors) {
			g.fill(view.createTransformedShape(path(floor)));
		}
		g.setColor(Color.RED);
		g.setStroke(new BasicStroke(3));
		g.draw(view.createTransformedShape(path(footprint)));
		g.setColor(new Color(0, 90, 220));
		for (List<Point2D> wall : walls) {
			g.fill(view.createTransformedShape(path(wall)));
		}
		g.dispose();
		return image;
	}

	/** Binary morphological operations with a square filter of a given radius (two separated passes). */
	static final class Morphology {

		private Morphology() {
		}

		static boolean[] erode(boolean[] mask, int width, int height, int radius) {
			return apply(mask, width, height, radius, true);
		}

		static boolean[] dilate(boolean[] mask, int width, int height, int radius) {
			return apply(mask, width, height, radius, false);
		}

		/** Separable box filter over the binary mask : erosion keeps the pixels whose whole square
		 * of radius {@code radius} is set, dilation those whose square holds any set pixel. */
		private static boolean[] apply(boolean[] mask, int width, int height, int radius, boolean erode) {
			// Horizontal pass : run of set pixels over the window, at the center position.
			boolean[] rows = new boolean[mask.length];
			for (int y = 0; y < height; y++) {
				int run = 0;
				// This is a sliding window of width 2·radius + 1, updated in O(1) per pixel.
				// Off-image pixels count as unset, so erosion clears pixels within radius of the
				// border.
				for (int x = -radius; x < width + radius; x++) {
					if (x + radius < width && mask[y * width + x + radius]) {
						run++;
					}
					if (x - radius - 1 >= 0 && mask[y * width + x - radius - 1]) {
						run--;
					}
					if (x >= 0 && x < width) {
						// Erosion needs the whole window set, and dilation needs any set pixel.
						rows[y * width + x] = erode ? run == 2 * radius + 1 : run > 0;
					}
				}
			}
			// Vertical pass.
			boolean[] result = new boolean[mask.length];
			for (int x = 0; x < width; x++) {
				int run = 0;
				for (int y = -radius; y < height + radius; y++) {
					if (y + radius < height && rows[(y + radius) * width + x]) {
						run++;
					}
					if (y - radius - 1 >= 0 && rows[(y - radius - 1) * width + x]) {
						run--;
					}
					if (y >= 0 && y < height) {
						result[y * width + x] = erode ? run == 2 * radius + 1 : run > 0;
					}
				}
			}
			return result;
		}
	}
}
