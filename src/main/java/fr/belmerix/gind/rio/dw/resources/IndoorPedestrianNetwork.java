package fr.belmerix.gind.rio.dw.resources;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walkable path network of an indoor site.
 *
 * <p>
 * The network is the skeleton of the free space of each level: cells inside the
 * building, off the walls and far enough from them to be walked on. The walls come
 * from 2D floor plans or from sections of the 3D model. The result is a pedestrian
 * graph of nodes, edges and levels, the levels being linked by the stairs.
 */
final class IndoorPedestrianNetwork {

  private static final Logger LOG = LoggerFactory.getLogger(IndoorPedestrianNetwork.class);

  /** Distance to the nearest obstacle, in meters, below which a free cell is not walkable. */
  private static final double MIN_CLEARANCE = 0.18d;
  /** Length of a piece of the network, in meters, below which it is dropped. */
  private static final double MIN_PIECE = 3d;
  /** Length of a piece of the network, in meters, below which its nodes are not entrances. */
  private static final double MIN_ENTRANCE_PIECE = 15d;
  /** Clearance at the tip of a dead end below which the branch is pruned. */
  private static final double MIN_TIP_CLEARANCE = 0.45d;
  /** Length of a dead end below which the branch is pruned. */
  private static final double MIN_DEAD_END = 0.8d;
  /** Narrowest opening of the outline taken as an entrance. */
  private static final double MIN_ENTRANCE = 0.5d;
  /** Widest opening of the outline taken as an entrance. */
  private static final double MAX_ENTRANCE = 4d;
  /** Tolerance for the simplification of the edges, in meters. */
  private static final double SIMPLIFY = 0.08d;
  /** Shortest loop back to the same node kept when tracing the skeleton. */
  private static final double MIN_LOOP = 2d;
  /** Meters of network per square meter of building below which a section replaces the plan. */
  private static final double MIN_PATH_DENSITY = 0.03d;

  /** Finest resolution at which a section of the 3D model is rasterized. */
  private static final double SECTION_METERS_PER_PIXEL = 0.05d;
  /** Largest side, in pixels, of a rasterized section. */
  private static final double SECTION_MAX_SIZE = 4300d;
  /** Gaps between the faces of a section narrower than this are closed. */
  private static final double SECTION_WALL_THICKNESS = 0.3d;
  /** Reach within which a face counts as standing under an upper face. */
  private static final double SECTION_SAME_WALL = 0.1d;
  /** Extent range of a thin wall part taken as a closed door leaf. */
  private static final double MIN_DOOR_LEAF = 0.5d;
  private static final double MAX_DOOR_LEAF = 1.7d;
  /** Depth from the outside within which walls count as outer walls. */
  private static final double OUTER_WALL_DEPTH = 0.5d;

  /** Farthest node, in meters, that an end of a stairway links to. */
  private static final double MAX_STAIRS_LINK = 8d;
  /** Farthest distance bridged by an assumed door. */
  private static final double MAX_ASSUMED_DOOR_LINK = 4d;
  /** Thickest wall crossed by an assumed door. */
  private static final double MAX_ASSUMED_DOOR_WALL = 0.6d;
  /** Clearance above which a narrowing of a path is not reported as a doorway. */
  private static final double MAX_DOORWAY_CLEARANCE = 0.95d;
  /** How much wider the path must get on both sides of a doorway. */
  private static final double DOORWAY_WIDENING = 0.25d;
  /** Distance around a doorway inside which it must be the narrowest point. */
  private static final double DOORWAY_REACH = 2d;
  /** Length of wall a path may run through before it counts as crossing it. */
  private static final double MIN_WALL_CROSSING = 0.15d;

  private static final double MIN_ROOM = 0.8d;
  /** Clearance a dead end keeps while it is extended. */
  private static final double DEAD_END_WALL_GAP = 0.4d;
  /** Longest extension of a dead end, in meters. */
  private static final double MAX_DEAD_END_EXTENSION = 4d;

  /** Size of the clearance buckets written out on each path. */
  private static final double CLEARANCE_STEP = 0.5d;

  private static final int[] NEIGHBOURS_X = { 1, 1, 0, -1, -1, -1, 0, 1 };
  private static final int[] NEIGHBOURS_Y = { 0, 1, 1, 1, 0, -1, -1, -1 };

  private IndoorPedestrianNetwork() {
  }

  /**
   * Node of the skeleton: an end of a path, a junction or an entrance.
   */
  static final class Node {
    int cell;
    boolean entrance;
    final List<Edge> edges = new ArrayList<>();

    Node(int cell) {
      this.cell = cell;
    }
  }

  /**
   * Segment of the skeleton between two nodes; {@link #cells} follows its axis.
   */
  static final class Edge {
    Node a;
    Node b;
    List<Integer> cells;
    /**
     * The segment links two pieces of the network through an assumed door, in a
     * straight line across the wall between them.
     */
    boolean assumed;

    Edge(Node a, Node b, List<Integer> cells) {
      this.a = a;
      this.b = b;
      this.cells = cells;
    }

    Node other(Node node) {
      return node == a ? b : a;
    }
  }

  /**
   * Skeleton of the walkable space of a level.
   *
   * @param walls
   *          walls of the level
   * @param walkable
   *          free cells far enough from the obstacles to be walked on
   * @param clearance
   *          distance of each cell to the nearest obstacle, in pixels
   * @param nodes
   *          ends, junctions and entrances of the skeleton
   * @param edges
   *          paths of the skeleton
   */
  record Level(IndoorPlanReader.Mask walls,
          boolean[] walkable,
          float[] clearance,
          List<Node> nodes,
          List<Edge> edges) {

    int width() {
      return walls.width();
    }

    /** Length of the network, in meters. */
    double length() {
      var total = 0d;
      for (var edge : edges)
        total += pixelLength(edge.cells, walls.width()) * walls.metersPerPixel();
      return total;
    }
  }

  /**
   * Source of walls of one level: a 2D plan, or a section of the 3D model
   * rasterized like a floor plan.
   *
   * @param name
   *          name of the level
   * @param altitude
   *          altitude of the level
   * @param source
   *          {@code "2D plan"} or {@code "3D model"}
   * @param walls
   *          walls of the level
   * @param workToLocal
   *          maps the pixels of {@link #walls} to the local frame of the site
   * @param outlineWalls
   *          walls used only to determine whether a cell is inside the building,
   *          {@code null} to use {@link #walls}
   */
  record LevelWalls(String name,
          double altitude,
          String source,
          IndoorPlanReader.Mask walls,
          AffineTransform workToLocal,
          boolean[] outlineWalls) {
    LevelWalls(String name, double altitude, String source,
            IndoorPlanReader.Mask walls, AffineTransform workToLocal) {
      this(name, altitude, source, walls, workToLocal, null);
    }
  }

  /**
   * Builds the pedestrian graph of a site.
   *
   * @param plans
   *          floor plans of the site
   * @param sections
   *          sections of the 3D model, one per altitude, or {@code null}
   * @param stairs
   *          stairways of the 3D model linking two altitudes, or {@code null}
   * @param points
   *          corners of the footprint
   * @param config2D
   *          placement of the plans by their corners; {@code null} fits the plans
   *          on the footprint
   * @param idPrefix
   *          prefix of the identifiers of the graph
   *
   * @return the pedestrian graph and, under {@code config2D}, the corners of the
   *         first plan fitted on the footprint
   */
  static JSONObject build(List<IndoorPlanReader.PlanInput> plans, JSONArray sections, JSONArray stairs,
          JSONArray points, JSONObject config2D, String idPrefix) {
    var frame = IndoorPlanReader.Frame.of(points);
    var footprint = frame.toLocal(points);
    var nodes = new JSONArray();
    var edges = new JSONArray();
    var levels = new JSONArray();
    JSONObject fittedCorners = null;
    var sources = new ArrayList<LevelWalls>();
    // levels read from a plan while choosing their source, not read again
    var alreadyRead = new IdentityHashMap<LevelWalls, Level>();
    var usedSections = new HashSet<Integer>();
    var lowest = Double.MAX_VALUE;
    for (var plan : plans)
      lowest = Math.min(lowest, plan.altitude());
    for (var s = 0; sections != null && s < sections.length(); s++)
      lowest = Math.min(lowest, sections.getJSONObject(s).optDouble("altitude", 0d));
    for (var p = 0; p < plans.size(); p++) {
      var input = plans.get(p);
      var image = input.image();
      var placement = config2D != null
              ? IndoorPlanReader.placementFromCorners(config2D, image.getWidth(), image.getHeight(), frame)
              : null;
      if (placement == null)
        placement = IndoorPlanReader.fitOnFootprint(image, footprint);
      if (placement == null)
        continue;
      if (config2D == null && fittedCorners == null)
        fittedCorners = corners(placement, image.getWidth(), image.getHeight(), frame);
      var walls = IndoorPlanReader.wallMask(image, Math.sqrt(Math.abs(placement.planToLocal().getDeterminant())));
      var workToLocal = new AffineTransform(placement.planToLocal());
      workToLocal.concatenate(walls.workToPlan());
      var section = sectionAt(sections, input.altitude());
      var read = level(walls, true,
              section >= 0 && !(input.altitude() < lowest + 0.5)
                      ? floorMask(sections.getJSONObject(section), walls, workToLocal) : null);
      // a plan whose network is too short for its area gives way to the section
      // of the 3D model at its altitude
      if (section >= 0 && read.length() < 0.03d * insideArea(walls)) {
        usedSections.add(section);
        sources.add(sectionWalls(sections.getJSONObject(section), input.name(), input.altitude()));
      }
      else {
        var source = new LevelWalls(input.name(), input.altitude(), "2D plan", walls, workToLocal);
        sources.add(source);
        alreadyRead.put(source, read);
      }
    }
    // the sections at the altitude of no plan are levels of their own
    for (var s = 0; sections != null && s < sections.length(); s++) {
      var section = sections.getJSONObject(s);
      if (!usedSections.contains(s) && sectionAt(plansAltitudes(plans), section.optDouble("altitude", 0d)) < 0)
        sources.add(sectionWalls(section, section.optString("name", "Level " + (s + 1)),
                section.optDouble("altitude", 0d)));
    }
    sources.sort((a, b) -> Double.compare(a.altitude(), b.altitude()));
    var levelNodes = new ArrayList<List<Point2D>>();
    for (var p = 0; p < sources.size(); p++) {
      var input = sources.get(p);
      // the lowest level is the ground floor
      var ground = p == 0;
      // the floor mask of a section is not applied near the lowest altitude
      var floorSection = !ground && !(input.altitude() < lowest + 0.5) ? sectionAt(sections, input.altitude()) : -1;
      var read = alreadyRead.containsKey(input)
              ? alreadyRead.get(input)
              : level(input.walls(), ground,
                      floorSection < 0 ? null
                              : floorMask(sections.getJSONObject(floorSection), input.walls(), input.workToLocal()),
                      input.outlineWalls());
      var positions = new ArrayList<Point2D>();
      levelNodes.add(positions);
      var workToLocal = input.workToLocal();
      var prefix = idPrefix + "_L" + p;
      var width = read.width();
      var tolerance = SIMPLIFY / read.walls().metersPerPixel();
      var entrances = 0;
      var wallCrossings = 0;
      // the walls of the section at the altitude of a plan level check its paths
      // for wall crossings
      var model = "3D model".equals(input.source()) ? -1 : sectionAt(sections, input.altitude());
      var modelWalls = model >= 0
              && sections.getJSONObject(model).optJSONArray("segments") != null
              && !sections.getJSONObject(model).getJSONArray("segments").isEmpty()
                      ? sectionWalls(sections.getJSONObject(model), input.name(), input.altitude()) : null;
      for (var n = 0; n < read.nodes().size(); n++) {
        var node = read.nodes().get(n);
        if (node.entrance && ground)
          entrances++;
        positions.add(toLocal(workToLocal, node.cell, width));
        var latLng = frame.toLatLng(positions.get(n));
        var out = new JSONArray();
        for (var edge : node.edges)
          out.put(prefix + "_e" + read.edges().indexOf(edge));
        nodes.put(new JSONObject()
                .put("id", prefix + "_n" + n)
                .put("lat", latLng.getDouble("lat"))
                .put("lng", latLng.getDouble("lng"))
                .put("out", out));
      }
      for (var e = 0; e < read.edges().size(); e++) {
        var edge = read.edges().get(e);
        var kept = simplify(edge.cells, width, tolerance);
        var line = new ArrayList<Point2D>();
        for (var cell : kept)
          line.add(toLocal(workToLocal, cell, width));
        var length = 0d;
        var geometry = new JSONArray();
        for (var g = 0; g < line.size(); g++) {
          if (g > 0)
            length += line.get(g - 1).distance(line.get(g));
          geometry.put(frame.toLatLng(line.get(g)));
        }
        var properties = new JSONObject()
                .put("indoor", "true")
                .put("level", input.name())
                .put("altitude", String.valueOf(input.altitude()));
        if (ground && edge.a.entrance)
          properties.put("entrance", prefix + "_n" + read.nodes().indexOf(edge.a));
        if (ground && edge.b.entrance)
          properties.put("entrance", prefix + "_n" + read.nodes().indexOf(edge.b));
        if (edge.assumed)
          properties.put("door", "assumed");
        var doorways = doorways(edge, read, workToLocal, frame);
        if (!doorways.isEmpty())
          properties.put("doorways", doorways);
        // an assumed door runs straight across a wall: it has no measured clearance
        if (!edge.assumed)
          properties.put("clear", clearances(edge, kept, line, read, workToLocal));
        if (modelWalls != null && !edge.assumed && crossesAWall(line, modelWalls)) {
          properties.put("wall", "crossed");
          wallCrossings++;
        }
        edges.put(new JSONObject()
                .put("id", prefix + "_e" + e)
                .put("s", prefix + "_n" + read.nodes().indexOf(edge.a))
                .put("t", prefix + "_n" + read.nodes().indexOf(edge.b))
                .put("ow", false)
                .put("len", Math.round(length * 100d) / 100d)
                .put("g", geometry)
                .put("p", properties));
      }
      var length = Math.round(read.length() * 10d) / 10d;
      levels.put(new JSONObject()
              .put("name", input.name())
              .put("altitude", input.altitude())
              .put("source", input.source())
              .put("nodes", read.nodes().size())
              .put("edges", read.edges().size())
              .put("entrances", entrances)
              .put("stairs", 0)
              .put("wallCrossings", wallCrossings)
              .put("pieces", pieces(read)[0])
              .put("mainPiece", pieces(read)[1])
              .put("length", length));
      LOG.info("Indoor pedestrian network of level '{}' ({}): {} node(s), {} path(s), {} entrance(s), {} m",
              input.name(), input.source(), read.nodes().size(), read.edges().size(), entrances, length);
    }
    // each stairway links the nearest nodes of its two levels
    var linked = 0;
    for (var s = 0; stairs != null && s < stairs.length(); s++) {
      var stair = stairs.getJSONObject(s);
      var lower = levelAt(sources, stair.optDouble("from", Double.NaN));
      var upper = levelAt(sources, stair.optDouble("to", Double.NaN));
      if (lower < 0 || upper < 0 || lower == upper)
        continue;
      var foot = new Point2D.Double(stair.getJSONArray("bottom").getDouble(0), stair.getJSONArray("bottom").getDouble(1));
      var head = new Point2D.Double(stair.getJSONArray("top").getDouble(0), stair.getJSONArray("top").getDouble(1));
      var from = nearest(levelNodes.get(lower), foot);
      var to = nearest(levelNodes.get(upper), head);
      if (from < 0 || to < 0)
        continue;
      var start = levelNodes.get(lower).get(from);
      var end = levelNodes.get(upper).get(to);
      // the run covers the walk to the foot, the flight and the walk from the head
      var rise = sources.get(upper).altitude() - sources.get(lower).altitude();
      var run = start.distance(foot) + foot.distance(head) + head.distance(end);
      edges.put(new JSONObject()
              .put("id", idPrefix + "_S" + s)
              .put("s", idPrefix + "_L" + lower + "_n" + from)
              .put("t", idPrefix + "_L" + upper + "_n" + to)
              .put("ow", false)
              .put("len", Math.round(Math.hypot(run, rise) * 100d) / 100d)
              .put("g", new JSONArray().put(frame.toLatLng(start)).put(frame.toLatLng(foot))
                      .put(frame.toLatLng(head)).put(frame.toLatLng(end)))
              .put("p", new JSONObject()
                      .put("indoor", "true")
                      .put("stairs", "true")
                      .put("level", sources.get(lower).name())
                      .put("altitude", String.valueOf(sources.get(lower).altitude()))
                      .put("toAltitude", String.valueOf(sources.get(upper).altitude()))));
      levels.getJSONObject(lower).put("stairs", levels.getJSONObject(lower).getInt("stairs") + 1);
      linked++;
    }
    if (stairs != null)
      LOG.info("Indoor pedestrian network: {} stairs linked out of {} found in the 3D model", linked,
              stairs.length());
    var graph = new JSONObject()
            .put("type", "pedestrian")
            .put("nodes", nodes)
            .put("edges", edges)
            .put("levels", levels);
    if (fittedCorners != null)
      graph.put("config2D", fittedCorners);
    return graph;
  }

  /** Corners of a placed plan, as latitude and longitude. */
  private static JSONObject corners(IndoorPlanReader.Placement placement, int width, int height,
          IndoorPlanReader.Frame frame) {
    var corners = new JSONObject();
    var names = new String[] { "ul", "ur", "dr", "dl" };
    var pixels = new double[][] { { 0d, 0d }, { width, 0d }, { width, height }, { 0d, height } };
    for (var c = 0; c < names.length; c++) {
      var local = placement.planToLocal().transform(new Point2D.Double(pixels[c][0], pixels[c][1]), null);
      corners.put(names[c], frame.toLatLng(local).put("type", "latlng"));
    }
    return corners;
  }

  /** Level at the altitude of an end of a stairway, {@code -1} if none. */
  private static int levelAt(List<LevelWalls> sources, double altitude) {
    for (var s = 0; s < sources.size(); s++)
      if (Math.abs(sources.get(s).altitude() - altitude) < 0.5)
        return s;
    return -1;
  }

  /** Node closest to a point, {@code -1} when none is in its vicinity. */
  private static int nearest(List<Point2D> positions, Point2D point) {
    var best = -1;
    var distance = 8d;
    for (var p = 0; p < positions.size(); p++) {
      var d = positions.get(p).distance(point);
      if (d < distance) {
        distance = d;
        best = p;
      }
    }
    return best;
  }

  /** Altitudes of a series of plans, as the items of a section list. */
  private static JSONArray plansAltitudes(List<IndoorPlanReader.PlanInput> plans) {
    var result = new JSONArray();
    for (var plan : plans)
      result.put(new JSONObject().put("altitude", plan.altitude()));
    return result;
  }

  /** Index of the section bearing an altitude, {@code -1} if none. */
  private static int sectionAt(JSONArray sections, double altitude) {
    for (var s = 0; sections != null && s < sections.length(); s++)
      if (Math.abs(sections.getJSONObject(s).optDouble("altitude", 0d) - altitude) < 0.5)
        return s;
    return -1;
  }

  /** Area of the building, in square meters, inferred from the walls of a level. */
  static double insideArea(IndoorPlanReader.Mask walls) {
    var inside = IndoorPlanReader.filledOutline(walls.mask(), walls.width(), walls.height(), walls.metersPerPixel());
    var cells = 0;
    for (var c : inside)
      if (c)
        cells++;
    return cells * walls.metersPerPixel() * walls.metersPerPixel();
  }

  /**
   * Source of walls of a section of the 3D model, rasterized at 5 cm or coarser
   * and dilated by one pixel.
   */
  static LevelWalls sectionWalls(JSONObject section, String name, double altitude) {
    return sectionWalls(section, name, altitude, null, null);
  }

  /** The local-frame bounds of the segments of sections: left, bottom, right, top. */
  static double[] bounds(JSONArray sections) {
    // Starts inverted so the first coordinate sets both bounds; with no segments at all the bounds
    // stay inverted, left above right.
    var bounds = new double[] { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
    for (var s = 0; s < sections.length(); s++) {
      var segments = sections.getJSONObject(s).getJSONArray("segments");
      for (var k = 0; k < segments.length(); k++) {
        var segment = segments.getJSONArray(k);
        for (var c = 0; c < 4; c += 2) {
          bounds[0] = Math.min(bounds[0], segment.getDouble(c));
          bounds[2] = Math.max(bounds[2], segment.getDouble(c));
          bounds[1] = Math.min(bounds[1], segment.getDouble(c + 1));
          bounds[3] = Math.max(bounds[3], segment.getDouble(c + 1));
        }
      }
    }
    return bounds;
  }

  /**
   * Source of walls of a section of the 3D model; {@code frame} imposes a common
   * bounding box (left, bottom, right, top) so that several sections stack in one
   * work frame.
   *
   * @param closed
   *          {@code closed[0]}, when given, receives the closed walls before any
   *          door is opened
   */
  static LevelWalls sectionWalls(JSONObject section, String name, double altitude,
          double[] frame, boolean[][] closed) {
    var segments = section.getJSONArray("segments");
    var bounds = frame != null ? frame : bounds(new JSONArray().put(section));
    var left = bounds[0];
    var bottom = bounds[1];
    var right = bounds[2];
    var top = bounds[3];
    // The scale never goes below 5 cm per pixel, and coarsens so that the larger side stays within
    // 4300 pixels: a 300 m wide section gives 300 / 4300, about 7 cm per pixel.
    var scale = Math.max(SECTION_METERS_PER_PIXEL, Math.max(right - left, top - bottom) / SECTION_MAX_SIZE);
    // a margin of two meters around the segments
    var margin = (int) Math.ceil(2d / scale) + 2;
    var width = (int) Math.ceil((right - left) / scale) + 2 * margin + 1;
    var height = (int) Math.ceil((top - bottom) / scale) + 2 * margin + 1;
    // radius of the closing that joins the faces of a wall
    var close = Math.max(1, (int) Math.round(SECTION_WALL_THICKNESS / (2d * scale)));
    var mask = rasterize(segments, width, height, scale, left, top, margin);
    // the declared door leaves are drawn as walls until the outline is taken
    var doors = section.optJSONArray("doors");
    var leaves = doors != null && !doors.isEmpty()
            ? rasterize(doors, width, height, scale, left, top, margin) : null;
    // The leaves are ORed in before the upper-face test and the closing, so a declared door keeps
    // its faces and closes the outline.
    for (var p = 0; leaves != null && p < mask.length; p++)
      mask[p] |= leaves[p];
    // faces below the door heads are left out, unless they stand under an upper
    // face, on an outer wall or on a declared door
    var upper = section.optJSONArray("upper");
    if (upper != null && !upper.isEmpty()) {
      var raised = rasterize(upper, width, height, scale, left, top, margin);
      // The upper faces are closed like the walls and then grown by SECTION_SAME_WALL, so a lower
      // face counts as under an upper one up to 0.1 m off its line.
      raised = IndoorPlanReader.Morphology.erode(IndoorPlanReader.Morphology.dilate(raised, width, height, close),
              width, height, close);
      raised = IndoorPlanReader.Morphology.dilate(raised, width, height,
              Math.max(1, (int) Math.round(SECTION_SAME_WALL / scale)));
      var building = IndoorPlanReader.Morphology.erode(IndoorPlanReader.Morphology.dilate(mask, width, height, close),
              width, height, close);
      var outer = nearOutside(building, width, height, scale);
      var ceiling = 0;
      var floor = 0;
      for (var p = 0; p < mask.length; p++)
        if (mask[p])
          if (raised[p] || outer[p] || leaves != null && leaves[p])
            ceiling++;
          else {
            mask[p] = false;
            floor++;
          }
      LOG.info("Section of the 3D model: {} % of the faces stand below the door heads, left out",
              Math.round(100d * floor / Math.max(1, floor + ceiling)));
    }
    // The closing comes after the faces are dropped, so the gaps they leave at the doors are not
    // closed again.
    mask = IndoorPlanReader.Morphology.erode(IndoorPlanReader.Morphology.dilate(mask, width, height, close), width,
            height, close);
    // The copy is taken before openDoors, which changes the mask in place.
    if (closed != null)
      closed[0] = mask.clone();
    // Cloned only when doors are declared, so the outline is taken with the leaves still closed
    // while the walls get them opened.
    var outlineWalls = leaves != null ? mask.clone() : null;
    var opened = openDoors(mask, width, height, scale);
    // the declared doors are opened in the walls, not in the outline
    if (leaves != null) {
      var headed = IndoorPlanReader.Morphology.dilate(leaves, width, height, close);
      // The leaves are grown by the closing radius, to clear the wall pixels the closing added
      // around them too.
      for (var p = 0; p < mask.length; p++)
        mask[p] &= !headed[p];
    }
    LOG.info("Section of the 3D model: {} closed door(s) opened{}", opened,
            leaves != null ? ", and the declared ones" : "");
    // A final one-pixel dilation thickens every wall line that the path tracing has to keep off.
    mask = IndoorPlanReader.Morphology.dilate(mask, width, height, 1);
    // The y axis is flipped: work row 0 is local y = top + margin, and each pixel is scale meters.
    var workToLocal = new AffineTransform(scale, 0d, 0d, -scale,
            left - margin * scale, top + margin * scale);
    return new LevelWalls(name, altitude, "3D model",
            new IndoorPlanReader.Mask(mask, width, height, scale, 1d, 0), workToLocal, outlineWalls);
  }

  /** Draws segments of the local frame as one-pixel lines of the work frame. */
  private static boolean[] rasterize(JSONArray segments, int width, int height, double scale, double left,
          double top, int margin) {
    var picture = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
    var g = picture.createGraphics();
    g.setColor(Color.WHITE);
    g.setStroke(new BasicStroke(1f));
    for (var s = 0; s < segments.length(); s++) {
      var segment = segments.getJSONArray(s);
      // Local y grows upward and image rows grow downward, hence top minus y.
      g.draw(new Line2D.Double((segment.getDouble(0) - left) / scale + margin,
              (top - segment.getDouble(1)) / scale + margin,
              (segment.getDouble(2) - left) / scale + margin,
              (top - segment.getDouble(3)) / scale + margin));
    }
    g.dispose();
    // TYPE_BYTE_GRAY holds one byte per pixel, row by row with no padding, so index i of the data
    // matches index i of the mask.
    var pixels = ((DataBufferByte) picture.getRaster().getDataBuffer()).getData();
    var mask = new boolean[width * height];
    for (var i = 0; i < mask.length; i++)
      mask[i] = pixels[i] != 0;
    return mask;
  }

  /**
   * Picture of a section - walls, walls closed before the doors were opened and
   * inside of the building - together with the local corners of the picture.
   */
  static record PlanPicture(BufferedImage picture, Point2D[] corners) {}

  static PlanPicture planPicture(JSONObject section, double[] frame) {
    var closed = new boolean[1][];
    var level = sectionWalls(section, "", 0d, frame, closed);
    var walls = level.walls();
    var width = walls.width();
    var height = walls.height();
    // closed[0] is filled by sectionWalls just above; the outline and blue borders come from the
    // walls before any door was opened.
    var inside = IndoorPlanReader.filledOutline(closed[0], width, height, walls.metersPerPixel());
    var borders = IndoorPlanReader.Morphology.dilate(closed[0], width, height, 1);
    var ARGB = new int[width * height];
    for (var i = 0; i < ARGB.length; i++)
      ARGB[i] = walls.mask()[i] ? 0xFF202020
              : borders[i] ? 0xFF1E40FF
              : inside[i] ? 0xFFE6E6E6 : 0x00000000;
    var picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    picture.setRGB(0, 0, width, height, ARGB, 0, width);
    var corners = new Point2D[4];
    var pixels = new double[][] { { 0d, 0d }, { width, 0d }, { width, height }, { 0d, height } };
    for (var c = 0; c < corners.length; c++)
      corners[c] = level.workToLocal().transform(new Point2D.Double(pixels[c][0], pixels[c][1]), null);
    return new PlanPicture(picture, corners);
  }

  /**
   * Opens the thin parts of the walls, away from the outside, whose extent is that
   * of a door leaf.
   *
   * @return the number of openings made
   */
  static int openDoors(boolean[] walls, int width, int height, double scale) {
    var leaf = MIN_DOOR_LEAF;
    // the walls thicker than a pixel
    var eroded = IndoorPlanReader.Morphology.erode(walls, width, height, 1);
    var healed = IndoorPlanReader.Morphology.dilate(eroded, width, height, 1);
    var seaward = nearOutside(walls, width, height, scale);
    var visited = new boolean[walls.length];
    var queue = new ArrayDeque<Integer>();
    var opened = 0;
    // Each 8-connected thin part is flood filled once; visited stops it from being counted again
    // from another start.
    for (var start = 0; start < walls.length; start++) {
      if (!walls[start] || healed[start] || visited[start])
        continue;
      var part = new ArrayList<Integer>();
      var minX = Integer.MAX_VALUE;
      var minY = Integer.MAX_VALUE;
      var maxX = -1;
      var maxY = -1;
      var seal = false;
      visited[start] = true;
      queue.add(start);
      while (!queue.isEmpty()) {
        var index = queue.poll();
        part.add(index);
        seal |= seaward[index];
        var x = index % width;
        var y = index / width;
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
        for (var n = 0; n < 8; n++) {
          var nx = x + NEIGHBOURS_X[n];
          var ny = y + NEIGHBOURS_Y[n];
          if (nx < 0 || ny < 0 || nx >= width || ny >= height)
            continue;
          var next = ny * width + nx;
          if (!walls[next] || healed[next] || visited[next])
            continue;
          visited[next] = true;
          queue.add(next);
        }
      }
      // The extent is the diagonal of the part's bounding box: a 10 by 1 pixel part at 5 cm gives
      // about 0.5 m, just a leaf.
      var opening = Math.hypot(maxX - minX + 1, maxY - minY + 1) * scale;
      // A part touching the half-meter band of the outside is never opened, so the outer walls
      // stay closed.
      if (seal || opening < leaf || opening > MAX_DOOR_LEAF)
        continue;
      for (var cell : part)
        walls[cell] = false;
      opened++;
    }
    return opened;
  }

  /** Cells within half a meter of the outside of the building. */
  private static boolean[] nearOutside(boolean[] walls, int width, int height, double scale) {
    var inside = IndoorPlanReader.filledOutline(walls, width, height, scale);
    var outside = new boolean[inside.length];
    for (var i = 0; i < inside.length; i++)
      outside[i] = !inside[i];
    // At least two pixels: at 0.5 m scale or coarser the band would otherwise shrink to one pixel
    // or less.
    return IndoorPlanReader.Morphology.dilate(outside, width, height,
            Math.max(2, (int) Math.round(0.5d / scale)));
  }

  /**
   * Number of connected pieces of the network, and the share, in percent, of its
   * length held by the longest one.
   */
  static int[] pieces(Level level) {
    var parent = new IdentityHashMap<Node, Node>();
    for (var node : level.nodes())
      parent.put(node, node);
    for (var edge : level.edges()) {
      var a = edge.a;
      var b = edge.b;
      // Roots are found by walking up without path compression; the union links root a under root
      // b.
      while (parent.get(a) != a)
        a = parent.get(a);
      while (parent.get(b) != b)
        b = parent.get(b);
      if (a != b)
        parent.put(a, b);
    }
    var lengths = new IdentityHashMap<Node, Double>();
    var total = 0d;
    var largest = 0d;
    for (var edge : level.edges()) {
      var root = edge.a;
      while (parent.get(root) != root)
        root = parent.get(root);
      var length = pixelLength(edge.cells, level.width());
      total += length;
      // The percent share compares the longest piece's length against the total of all edges, both
      // in pixels.
      largest = Math.max(largest, lengths.merge(root, length, Double::sum));
    }
    var count = 0;
    for (var node : level.nodes())
      if (parent.get(node) == node)
        count++;
    // A level with no edges reports 0 percent instead of dividing by zero.
    return new int[] { count, total == 0d ? 0 : (int) Math.round(100d * largest / total) };
  }

  /** Builds the network of the ground level of a placed plan. */
  static Level level(BufferedImage plan, IndoorPlanReader.Placement placement) {
    return level(IndoorPlanReader.wallMask(plan, Math.sqrt(Math.abs(placement.planToLocal().getDeterminant()))),
            true);
  }

  /** Builds the network of a level. */
  static Level level(IndoorPlanReader.Mask walls, boolean ground) {
    return level(walls, ground, null);
  }

  /**
   * Builds the network of a level.
   *
   * @param floor
   *          cells declared as floor; {@code null} takes every cell inside the walls
   */
  static Level level(IndoorPlanReader.Mask walls, boolean ground, boolean[] floor) {
    return level(walls, ground, floor, null);
  }

  /**
   * Builds the network of a level.
   *
   * @param outlineWalls
   *          walls used to determine whether a cell is inside the building;
   *          {@code null} uses the walls of the level
   */
  static Level level(IndoorPlanReader.Mask walls, boolean ground, boolean[] floor, boolean[] outlineWalls) {
    var width = walls.width();
    var height = walls.height();
    var metersPerPixel = walls.metersPerPixel();
    // With declared doors, the outline comes from the walls before they were opened, so an opened
    // door does not let the inside leak outside.
    var inside = IndoorPlanReader.filledOutline(outlineWalls != null ? outlineWalls : walls.mask(),
            width, height, metersPerPixel);
    var free = new boolean[inside.length];
    for (var i = 0; i < free.length; i++)
      if (inside[i] && !walls.mask()[i] && (floor == null || floor[i]))
        free[i] = true;
    var clearance = distanceToObstacles(free, width, height);
    var walkable = new boolean[free.length];
    // The clearance is in pixels, so the meter threshold is converted: 0.18 m at 5 cm is 3.6
    // pixels.
    var minimum = (float) (MIN_CLEARANCE / metersPerPixel);
    for (var i = 0; i < free.length; i++)
      walkable[i] = free[i] && clearance[i] >= minimum;
    // Thinning works on the walkable cells, those at least MIN_CLEARANCE from any obstacle.
    var skeleton = thin(walkable, width, height);
    var entrances = new HashSet<Integer>();
    // entrances are looked for on the ground floor only, and kept when they can be
    // linked to the skeleton
    for (var entrance : ground ? entrances(free, inside, width, height, metersPerPixel)
            : List.<Integer>of())
      if (linkToSkeleton(entrance, free, skeleton, width, height))
        entrances.add(entrance);
    var nodes = new ArrayList<Node>();
    var edges = new ArrayList<Edge>();
    // The order matters: tracing, then pruning dead ends, bridging pieces with assumed doors,
    // dropping small pockets and extending the dead ends last.
    trace(skeleton, entrances, width, height, metersPerPixel, nodes, edges);
    prune(nodes, edges, clearance, width, metersPerPixel);
    // assumed doors only cross cells inside the building and on the floor
    var walked = inside;
    if (floor != null) {
      walked = new boolean[inside.length];
      for (var i = 0; i < walked.length; i++)
        walked[i] = inside[i] && floor[i];
    }
    bridgePieces(nodes, edges, walls.mask(), walked, clearance, width, metersPerPixel);
    dropPockets(nodes, edges, width, metersPerPixel);
    extendDeadEnds(nodes, edges, clearance, width, height, metersPerPixel);
    return new Level(walls, walkable, clearance, nodes, edges);
  }

  /**
   * Mask of the cells carried by the {@code floor} property of a section, in the
   * work frame of the walls; {@code null} when the section holds none.
   *
   * <p>
   * Each pixel is mapped onto the floor cell it falls in.
   */
  static boolean[] floorMask(JSONObject section, IndoorPlanReader.Mask walls, AffineTransform workToLocal) {
    var floor = section.optJSONObject("floor");
    var cells = floor != null ? floor.optJSONArray("cells") : null;
    var cell = floor != null ? floor.optDouble("cell", 0d) : 0d;
    // No cells, fewer than one x/y pair, or a cell size that is zero, negative or NaN gives no
    // floor mask, and every inside cell counts as floor.
    if (cells == null || cells.length() < 2 || !(cell > 0d))
      return null;
    // each floor cell is grown by one cell in every direction
    var marked = new HashSet<Long>();
    for (var c = 0; c + 1 < cells.length(); c += 2)
      for (var dx = -1; dx <= 1; dx++)
        for (var dy = -1; dy <= 1; dy++)
          marked.add(((long) (cells.getInt(c) + dx)) << 32
                  | cells.getInt(c + 1) + dy & 0xFFFFFFFFL);
    var width = walls.width();
    var height = walls.height();
    var mask = new boolean[width * height];
    var point = new double[2];
    for (var y = 0; y < height; y++)
      for (var x = 0; x < width; x++) {
        point[0] = x + 0.5d;
        point[1] = y + 0.5d;
        // The pixel centre is moved to the local frame and rounded by the cell size; points that
        // round into a grown floor cell are floor.
        workToLocal.transform(point, 0, point, 0, 1);
        mask[y * width + x] = marked.contains(
                (((long) Math.round(point[0] / cell)) << 32)
                | Math.round(point[1] / cell) & 0xFFFFFFFFL);
      }
    return mask;
  }

  /**
   * Points where a path crosses a doorway, as {@code lat,lng;lat,lng}: the middle
   * of an assumed door, or else each narrowing that is the narrowest point within
   * {@link #DOORWAY_REACH} and widens on both sides.
   */
  private static String doorways(Edge edge, Level level, AffineTransform workToLocal,
          IndoorPlanReader.Frame frame) {
    var cells = edge.cells;
    var width = level.width();
    var metersPerPixel = level.walls().metersPerPixel();
    var found = new ArrayList<Integer>();
    if (edge.assumed)
      found.add(cells.get(cells.size() / 2));
    else {
      var along = new double[cells.size()];
      for (var c = 1; c < cells.size(); c++)
        along[c] = along[c - 1]
                + Math.hypot(cells.get(c) % width - cells.get(c - 1) % width,
                        cells.get(c) / width - cells.get(c - 1) / width) * metersPerPixel;
      // Starting at -2 lets a doorway be published from the first meter of the path.
      var published = -2d;
      // The end cells are skipped since a doorway needs path on both sides.
      for (var c = 1; c + 1 < cells.size(); c++) {
        var clearance = level.clearance()[cells.get(c)] * metersPerPixel;
        if (clearance > MAX_DOORWAY_CLEARANCE)
          continue;
        // at least a meter between two doorways
        if (along[c] - published < 1d)
          continue;
        var narrowest = true;
        var widerBefore = false;
        var widerAfter = false;
        // Looking back up to DOORWAY_REACH: a cell is a doorway only if no cell within 2 m is
        // narrower and the path widens by 0.25 m on both sides.
        for (var i = c - 1; i >= 0 && along[c] - along[i] <= DOORWAY_REACH; i--) {
          var around = level.clearance()[cells.get(i)] * metersPerPixel;
          narrowest &= around >= clearance;
          widerBefore |= around >= clearance + DOORWAY_WIDENING;
        }
        for (var i = c + 1; i < cells.size() && along[i] - along[c] <= DOORWAY_REACH; i++) {
          var around = level.clearance()[cells.get(i)] * metersPerPixel;
          narrowest &= around >= clearance;
          widerAfter |= around >= clearance + DOORWAY_WIDENING;
        }
        if (narrowest && widerBefore && widerAfter) {
          found.add(cells.get(c));
          published = along[c];
        }
      }
    }
    var text = new StringBuilder();
    for (var index : found) {
      var latLng = frame.toLatLng(toLocal(workToLocal, index, width));
      if (text.length() > 0)
        text.append(';');
      text.append(latLng.getDouble("lat")).append(',').append(latLng.getDouble("lng"));
    }
    return text.toString();
  }

  /**
   * Clearance along a path, as the step followed by, at each step boundary, the
   * smallest distance to an obstacle in the steps on both sides of it; {@code 0}
   * where a side has no measure.
   */
  private static String clearances(Edge edge, List<Integer> kept, List<Point2D> line, Level level,
          AffineTransform workToLocal) {
    var width = level.width();
    var metersPerPixel = level.walls().metersPerPixel();
    // abscissas along the simplified line
    var along = new double[line.size()];
    for (var p = 1; p < line.size(); p++)
      along[p] = along[p - 1] + line.get(p - 1).distance(line.get(p));
    // One bucket per 0.5 m step of the simplified line: a 1.2 m line gives floor(2.4) + 1 = 3
    // buckets.
    var narrowest = new double[(int) Math.floor(along[line.size() - 1] / CLEARANCE_STEP) + 1];
    Arrays.fill(narrowest, Double.MAX_VALUE);
    var vertex = 0;
    for (var c = 0; c < edge.cells.size(); c++) {
      int cell = edge.cells.get(c);
      // The cell is projected on the current segment of the simplified line; the vertex moves on
      // when the cell is the next kept one, never past the last segment.
      if (vertex + 2 < line.size() && c > 0 && cell == kept.get(vertex + 1))
        vertex++;
      var a = line.get(vertex);
      var b = line.get(Math.min(vertex + 1, line.size() - 1));
      var point = toLocal(workToLocal, cell, width);
      var segment = a.distance(b);
      var foot = segment == 0d ? 0d
              : Math.max(0d, Math.min(segment, ((point.getX() - a.getX()) * (b.getX() - a.getX())
                      + (point.getY() - a.getY()) * (b.getY() - a.getY())) / segment));
      var distance = along[vertex] + foot;
      // Clamped so a cell projected at the very end falls into the last bucket.
      var step = Math.min(narrowest.length - 1, (int) Math.floor(distance / CLEARANCE_STEP));
      narrowest[step] = Math.min(narrowest[step], level.clearance()[cell] * metersPerPixel);
    }
    var text = new StringBuilder().append(CLEARANCE_STEP).append(':');
    // There are one more boundaries than steps: each boundary takes the narrower of its two
    // neighbouring steps, and 0 when one of them got no cell.
    for (var s = 0; s <= narrowest.length; s++) {
      var before = s > 0 ? narrowest[s - 1] : Double.MAX_VALUE;
      var after = s < narrowest.length ? narrowest[s] : Double.MAX_VALUE;
      var clear = s > 0 && before == Double.MAX_VALUE || s < narrowest.length && after == Double.MAX_VALUE ? 0d
              : Math.min(before, after);
      if (s > 0)
        text.append(';');
      text.append(Math.round(clear * 100d) / 100d);
    }
    return text.toString();
  }

  /**
   * True when the path runs more than {@link #MIN_WALL_CROSSING} in a row through
   * the walls of a model.
   */
  private static boolean crossesAWall(List<Point2D> line, LevelWalls model) {
    AffineTransform localToWork;
    try {
      // A transform that can't be inverted is reported as no crossing.
      localToWork = model.workToLocal().createInverse();
    } catch (NoninvertibleTransformException e) {
      return false;
    }
    var walls = model.walls();
    var step = 0.05d;
    var inWall = 0d;
    for (var s = 1; s < line.size(); s++) {
      var a = line.get(s - 1);
      var b = line.get(s);
      // Sampled at 5 cm or finer, one sample per segment at least.
      var samples = Math.max(1, (int) Math.ceil(a.distance(b) / step));
      for (var i = 0; i <= samples; i++) {
        var point = localToWork.transform(new Point2D.Double(
                a.getX() + (b.getX() - a.getX()) * i / samples,
                a.getY() + (b.getY() - a.getY()) * i / samples), null);
        var x = (int) Math.floor(point.getX());
        var y = (int) Math.floor(point.getY());
        var wall = x >= 0 && y >= 0 && x < walls.width() && y < walls.height()
                && walls.mask()[y * walls.width() + x];
        // The run in a wall resets at any free sample, so only MIN_WALL_CROSSING of wall in a row
        // counts, not scattered hits.
        inWall = wall ? inWall + a.distance(b) / samples : 0d;
        if (inWall > MIN_WALL_CROSSING)
          return true;
      }
    }
    return false;
  }

  private static Point2D toLocal(AffineTransform workToLocal, int cell, int width) {
    return workToLocal.transform(new Point2D.Double(cell % width + 0.5d, cell / width + 0.5d), null);
  }

  /**
   * Chamfer distance, in pixels, from each free cell to the closest cell that is
   * not free; free cells on the border of the picture are at one pixel.
   */
  static float[] distanceToObstacles(boolean[] free, int width, int height) {
    var diagonal = (float) Math.sqrt(2d);
    // width + height exceeds any chamfer distance in the picture, standing for "not reached yet".
    var far = (float) (width + height);
    var d = new float[free.length];
    for (var i = 0; i < d.length; i++)
      d[i] = free[i] ? far : 0f;
    // Forward pass from the top-left neighbours, then a backward pass from the bottom-right ones;
    // two passes give the 3x3 chamfer distance with steps of 1 and sqrt(2).
    for (var y = 0; y < height; y++)
      for (var x = 0; x < width; x++) {
        var i = y * width + x;
        if (d[i] == 0f)
          continue;
        // A free cell on the picture border starts at one pixel, as if the outside of the picture
        // were an obstacle.
        var best = x == 0 || y == 0 || x == width - 1 || y == height - 1 ? 1f : d[i];
        if (x > 0)
          best = Math.min(best, d[i - 1] + 1f);
        if (y > 0) {
          best = Math.min(best, d[i - width] + 1f);
          if (x > 0)
            best = Math.min(best, d[i - width - 1] + diagonal);
          if (x + 1 < width)
            best = Math.min(best, d[i - width + 1] + diagonal);
        }
        d[i] = best;
      }
    for (var y = height - 1; y >= 0; y--)
      for (var x = width - 1; x >= 0; x--) {
        var i = y * width + x;
        if (d[i] == 0f)
          continue;
        var best = d[i];
        if (x + 1 < width)
          best = Math.min(best, d[i + 1] + 1f);
        if (y + 1 < height) {
          best = Math.min(best, d[i + width] + 1f);
          if (x > 0)
            best = Math.min(best, d[i + width - 1] + diagonal);
          if (x + 1 < width)
            best = Math.min(best, d[i + width + 1] + diagonal);
        }
        d[i] = best;
      }
    return d;
  }

  /** Zhang-Suen thinning: cells of the axis of a mask of binary pixels. */
  static boolean[] thin(boolean[] mask, int width, int height) {
    // The border is cleared after the candidates are listed only among inner cells, so reading the
    // eight neighbours never leaves the array.
    var thin = mask.clone();
    // only the cells of the mask, off the border, are visited
    var candidates = new int[thin.length];
    var count = 0;
    for (var y = 1; y < height - 1; y++)
      for (var x = 1; x < width - 1; x++)
        if (thin[y * width + x])
          candidates[count++] = y * width + x;
    // the border is cleared
    for (var x = 0; x < width; x++) {
      thin[(height - 1) * width + x] = false;
      thin[x] = false;
    }
    for (var y = 0; y < height; y++) {
      thin[y * width + width - 1] = false;
      thin[y * width] = false;
    }
    var removed = new int[count];
    var changed = true;
    while (changed) {
      changed = false;
      for (var step = 0; step < 2; step++) {
        var r = 0;
        var kept = 0;
        for (var k = 0; k < count; k++) {
          var i = candidates[k];
          // neighbours P2..P9 in clockwise order
          var n = thin[i - width];
          var ne = thin[i - width + 1];
          var e = thin[i + 1];
          var se = thin[i + width + 1];
          var s = thin[i + width];
          var sw = thin[i + width - 1];
          var w = thin[i - 1];
          var nw = thin[i - width - 1];
          var neighbours = (n ? 1 : 0) + (ne ? 1 : 0) + (e ? 1 : 0) + (se ? 1 : 0)
                  + (s ? 1 : 0) + (sw ? 1 : 0) + (w ? 1 : 0) + (nw ? 1 : 0);
          var remove = false;
          if (neighbours >= 2 && neighbours <= 6) {
            var transitions = (!n && ne ? 1 : 0) + (!ne && e ? 1 : 0) + (!e && se ? 1 : 0)
                    + (!se && s ? 1 : 0) + (!s && sw ? 1 : 0) + (!sw && w ? 1 : 0)
                    + (!w && nw ? 1 : 0) + (!nw && n ? 1 : 0);
            if (transitions == 1)
              remove = step == 0 ? (!n || !e || !s) && (!e || !s || !w) : (!n || !e || !w) && (!n || !s || !w);
          }
          if (remove)
            removed[r++] = i;
          else
            candidates[kept++] = i;
        }
        for (var k = 0; k < r; k++)
          thin[removed[k]] = false;
        // The removed cells are left out of the candidates, so later passes only look at the cells
        // still kept.
        count = kept;
        changed |= r > 0;
      }
    }
    return thin;
  }

  /**
   * Entrances of the building: one cell per opening of the outline, the free cell
   * closest to the centre of the opening.
   */
  static List<Integer> entrances(boolean[] free, boolean[] inside, int width, int height,
          double metersPerPixel) {
    var edge = new boolean[free.length];
    for (var y = 1; y < height - 1; y++)
      for (var x = 1; x < width - 1; x++) {
        var i = y * width + x;
        // free cells next to the outside
        edge[i] = free[i] && (!inside[i - 1] || !inside[i + 1] || !inside[i - width] || !inside[i + width]);
      }
    var result = new ArrayList<Integer>();
    var visited = new boolean[free.length];
    var queue = new ArrayDeque<Integer>();
    for (var start = 0; start < edge.length; start++) {
      if (!edge[start] || visited[start])
        continue;
      var component = new ArrayList<Integer>();
      visited[start] = true;
      queue.add(start);
      var sx = 0d;
      var sy = 0d;
      while (!queue.isEmpty()) {
        var i = queue.poll();
        component.add(i);
        sx += i % width;
        sy += i / width;
        for (var k = 0; k < 8; k++) {
          // The edge cells never touch the picture border, so the eight neighbours stay inside the
          // array.
          var n = i + NEIGHBOURS_Y[k] * width + NEIGHBOURS_X[k];
          if (edge[n] && !visited[n]) {
            visited[n] = true;
            queue.add(n);
          }
        }
      }
      // only openings of the width of an entrance
      var width2 = component.size() * metersPerPixel;
      if (width2 < MIN_ENTRANCE || width2 > MAX_ENTRANCE)
        continue;
      var cx = sx / component.size();
      var cy = sy / component.size();
      var best = component.get(0);
      var distance = Double.MAX_VALUE;
      for (var i : component) {
        var d = Math.hypot(i % width - cx, i / width - cy);
        if (d < distance) {
          distance = d;
          best = i;
        }
      }
      result.add(best);
    }
    return result;
  }

  /**
   * Adds to the skeleton the shortest free path from a cell to it; {@code false}
   * when the skeleton cannot be reached.
   */
  private static boolean linkToSkeleton(int from, boolean[] free, boolean[] skeleton, int width, int height) {
    if (skeleton[from])
      return true;
    var parent = new int[free.length];
    Arrays.fill(parent, -1);
    parent[from] = from;
    var queue = new ArrayDeque<Integer>();
    queue.add(from);
    while (!queue.isEmpty()) {
      var i = queue.poll();
      if (skeleton[i]) {
        // The path found is marked back from the skeleton cell to the start, so the entrance joins
        // the skeleton through free cells.
        for (var cell = i; cell != from; cell = parent[cell])
          skeleton[cell] = true;
        skeleton[from] = true;
        return true;
      }
      var x = i % width;
      var y = i / width;
      // the border cells are not expanded
      if (x < 1 || y < 1 || x >= width - 1 || y >= height - 1)
        continue;
      // axis neighbours first, then the diagonal ones
      for (var k : new int[] { 0, 2, 4, 6, 1, 3, 5, 7 }) {
        var n = i + NEIGHBOURS_Y[k] * width + NEIGHBOURS_X[k];
        if (free[n] && parent[n] < 0) {
          parent[n] = i;
          queue.add(n);
        }
      }
    }
    return false;
  }

  /** Turns the skeleton into a graph with its ends and junctions. */
  private static void trace(boolean[] skeleton, Set<Integer> entrances, int width, int height,
          double metersPerPixel, List<Node> nodes, List<Edge> edges) {
    var nodeCell = new boolean[skeleton.length];
    for (var i = 0; i < skeleton.length; i++)
      if (skeleton[i])
        // an entrance, an end or a junction
        nodeCell[i] = entrances.contains(i) || neighbours(skeleton, i, width).size() != 2;
    // adjacent node cells form a single node, placed on an entrance or else on the
    // cell closest to their centre
    var nodeOf = new Node[skeleton.length];
    var queue = new ArrayDeque<Integer>();
    for (var start = 0; start < skeleton.length; start++) {
      if (!nodeCell[start] || nodeOf[start] != null)
        continue;
      var cluster = new ArrayList<Integer>();
      var marker = new Node(start);
      nodeOf[start] = marker;
      queue.add(start);
      var sx = 0d;
      var sy = 0d;
      var entrance = false;
      while (!queue.isEmpty()) {
        var i = queue.poll();
        cluster.add(i);
        sx += i % width;
        sy += i / width;
        entrance |= entrances.contains(i);
        for (var n : neighbours(nodeCell, i, width))
          if (nodeOf[n] == null) {
            nodeOf[n] = marker;
            queue.add(n);
          }
      }
      var best = start;
      var distance = Double.MAX_VALUE;
      for (var i : cluster) {
        // An entrance scores -1 and always wins the placement of the node.
        var d = entrances.contains(i) ? -1d : Math.hypot(i % width - sx / cluster.size(), i / width - sy / cluster.size());
        if (d < distance) {
          distance = d;
          best = i;
        }
      }
      var node = new Node(best);
      node.entrance = entrance;
      for (var i : cluster)
        nodeOf[i] = node;
      nodes.add(node);
    }
    // each line of the skeleton leaving a node becomes an edge up to the next node
    var visited = new boolean[skeleton.length];
    for (var start = 0; start < skeleton.length; start++) {
      if (!nodeCell[start])
        continue;
      for (var neighbour : neighbours(skeleton, start, width)) {
        // A line starting next to a node cell is traced once; visited keeps it from being traced
        // again from its other end.
        if (nodeCell[neighbour] || visited[neighbour])
          continue;
        var cells = new ArrayList<Integer>();
        cells.add(nodeOf[start].cell);
        var previous = start;
        var current = neighbour;
        Node end = null;
        while (end == null) {
          visited[current] = true;
          cells.add(current);
          var next = -1;
          for (var n : neighbours(skeleton, current, width)) {
            if (n == previous)
              continue;
            // The walk stops at the first node cell reached; a line that runs out of cells without
            // reaching one is dropped.
            if (nodeCell[n])
              end = nodeOf[n];
            else if (!visited[n])
              next = n;
          }
          if (end != null || next < 0)
            break;
          previous = current;
          current = next;
        }
        if (end == null)
          continue;
        cells.add(end.cell);
        // short loops back to the same node are dropped
        if (end == nodeOf[start] && pixelLength(cells, width) * metersPerPixel < MIN_LOOP)
          continue;
        var edge = new Edge(nodeOf[start], end, cells);
        edges.add(edge);
        edge.a.edges.add(edge);
        // A loop is added to its node once.
        if (edge.b != edge.a)
          edge.b.edges.add(edge);
      }
    }
  }

  /**
   * Neighbours in the 8-connectivity of the pixels that are {@code true} in a mask.
   */
  private static List<Integer> neighbours(boolean[] mask, int i, int width) {
    var result = new ArrayList<Integer>(8);
    var height = mask.length / width;
    var x = i % width;
    var y = i / width;
    for (var k = 0; k < 8; k++) {
      var nx = x + NEIGHBOURS_X[k];
      var ny = y + NEIGHBOURS_Y[k];
      if (nx >= 0 && ny >= 0 && nx < width && ny < height && mask[ny * width + nx])
        result.add(ny * width + nx);
    }
    return result;
  }

  /**
   * Prunes the dead ends too narrow at their tip or too short, until none is left,
   * then merges the edges meeting at a node of two.
   */
  private static void prune(List<Node> nodes, List<Edge> edges, float[] clearance, int width, double metersPerPixel) {
    var changed = true;
    while (changed) {
      changed = false;
      // Iterates a copy, since edges are removed during the loop; repeats until a pass removes
      // nothing.
      for (var edge : new ArrayList<>(edges)) {
        if (edge.a == edge.b)
          continue;
        // Entrances are never pruned, and loops are skipped since they have no single tip.
        var end = edge.a.edges.size() == 1 ? edge.a : edge.b.edges.size() == 1 ? edge.b : null;
        if (end == null || end.entrance)
          continue;
        if (clearance[end.cell] * metersPerPixel < MIN_TIP_CLEARANCE
                || pixelLength(edge.cells, width) * metersPerPixel < MIN_DEAD_END) {
          edges.remove(edge);
          edge.a.edges.remove(edge);
          edge.b.edges.remove(edge);
          changed = true;
        }
      }
    }
    for (var node : new ArrayList<>(nodes))
      if (!node.entrance && node.edges.size() == 2 && node.edges.get(0) != node.edges.get(1)) {
        var e1 = node.edges.get(0);
        var e2 = node.edges.get(1);
        if (e1.a == e1.b || e2.a == e2.b)
          continue;
        var cells = new ArrayList<Integer>(e1.b == node ? e1.cells : reversed(e1.cells));
        var tail = e2.a == node ? e2.cells : reversed(e2.cells);
        // The joined cells skip the first cell of the tail, the shared node cell.
        cells.addAll(tail.subList(1, tail.size()));
        var from = e1.other(node);
        var to = e2.other(node);
        var merged = new Edge(from, to, cells);
        edges.remove(e1);
        edges.remove(e2);
        from.edges.remove(e1);
        to.edges.remove(e2);
        node.edges.clear();
        edges.add(merged);
        from.edges.add(merged);
        if (to != from)
          to.edges.add(merged);
      }
    nodes.removeIf(node -> node.edges.isEmpty());
  }

  /**
   * Extends the dead ends straight on, in their last direction, while the clearance
   * holds; beyond an assumed door the extension is an edge of its own.
   */
  private static void extendDeadEnds(List<Node> nodes, List<Edge> edges, float[] clearance, int width, int height,
          double metersPerPixel) {
    var gap = (float) (DEAD_END_WALL_GAP / metersPerPixel);
    // the direction is taken over the last 0.6 m of the path
    var back = Math.max(2, (int) Math.round(0.6d / metersPerPixel));
    for (var tip : new ArrayList<>(nodes)) {
      if (tip.entrance)
        continue;
      Edge edge = null;
      var door = false;
      if (tip.edges.size() == 1)
        edge = tip.edges.get(0);
      // a node where a path meets an assumed door
      else if (tip.edges.size() == 2 && tip.edges.get(0).assumed != tip.edges.get(1).assumed) {
        edge = tip.edges.get(tip.edges.get(0).assumed ? 1 : 0);
        door = true;
      }
      if (edge == null || edge.a == edge.b)
        continue;
      var cells = edge.b == tip ? edge.cells : reversed(edge.cells);
      var from = cells.get(Math.max(0, cells.size() - 1 - back));
      double dx = tip.cell % width - from % width;
      double dy = tip.cell / width - from / width;
      var length = Math.hypot(dx, dy);
      // Under one pixel of run there is no direction to follow.
      if (length < 1d)
        continue;
      dx /= length;
      dy /= length;
      var extension = new ArrayList<Integer>();
      var x = (double) (tip.cell % width);
      var y = (double) (tip.cell / width);
      // The extension stops after 4 m, at the picture border or where the clearance falls under
      // 0.4 m.
      for (var steps = 0; steps < MAX_DEAD_END_EXTENSION / metersPerPixel; steps++) {
        x += dx;
        y += dy;
        var cx = (int) Math.round(x);
        var cy = (int) Math.round(y);
        if (cx < 0 || cy < 0 || cx >= width || cy >= height || clearance[cy * width + cx] < gap)
          break;
        var cell = cy * width + cx;
        // Steps that round to the same cell are skipped, so no cell repeats.
        if (extension.isEmpty() ? cell == tip.cell : cell == extension.get(extension.size() - 1))
          continue;
        extension.add(cell);
      }
      if (extension.isEmpty())
        continue;
      if (door) {
        // Beyond a door the extension is a new edge to a new end node; otherwise the path is
        // lengthened and its tip moved.
        var end = new Node(extension.get(extension.size() - 1));
        extension.add(0, tip.cell);
        var beyond = new Edge(tip, end, extension);
        nodes.add(end);
        edges.add(beyond);
        tip.edges.add(beyond);
        end.edges.add(beyond);
      }
      else {
        cells = new ArrayList<>(cells);
        cells.addAll(extension);
        edge.cells = edge.b == tip ? cells : reversed(cells);
        tip.cell = extension.get(extension.size() - 1);
      }
    }
  }

  /**
   * Drops the pieces of the network shorter than {@link #MIN_PIECE}; the nodes of
   * pieces shorter than {@link #MIN_ENTRANCE_PIECE} are no entrances.
   */
  private static void dropPockets(List<Node> nodes, List<Edge> edges, int width, double metersPerPixel) {
    var parent = new IdentityHashMap<Node, Node>();
    for (var node : nodes)
      parent.put(node, node);
    for (var edge : edges) {
      var a = edge.a;
      var b = edge.b;
      while (parent.get(a) != a)
        a = parent.get(a);
      while (parent.get(b) != b)
        b = parent.get(b);
      if (a != b)
        parent.put(a, b);
    }
    var lengths = new IdentityHashMap<Node, Double>();
    for (var edge : edges) {
      var root = edge.a;
      while (parent.get(root) != root)
        root = parent.get(root);
      lengths.merge(root, pixelLength(edge.cells, width) * metersPerPixel, Double::sum);
    }
    for (var edge : new ArrayList<>(edges)) {
      var root = edge.a;
      while (parent.get(root) != root)
        root = parent.get(root);
      // A piece with no length is dropped.
      var length = lengths.getOrDefault(root, 0d);
      if (length < MIN_PIECE) {
        edges.remove(edge);
        edge.a.edges.remove(edge);
        edge.b.edges.remove(edge);
        continue;
      }
      if (length < MIN_ENTRANCE_PIECE) {
        edge.a.entrance = false;
        edge.b.entrance = false;
      }
    }
    nodes.removeIf(node -> node.edges.isEmpty());
  }

  /**
   * Links the pieces of the network to the others through assumed doors across
   * thin walls, one door at a time, the shortest pieces first.
   */
  private static void bridgePieces(List<Node> nodes, List<Edge> edges, boolean[] walls, boolean[] inside,
          float[] clearance, int width, double metersPerPixel) {
    var reach = MAX_ASSUMED_DOOR_LINK / metersPerPixel;
    var bucket = Math.max(1, (int) Math.ceil(reach));
    var bridges = 0;
    var skipped = new HashSet<Edge>();
    // the pieces are computed again after each door
    bridging:
    while (bridges < 1000) {
      var parent = new IdentityHashMap<Node, Node>();
      nodes.forEach(node -> parent.put(node, node));
      Function<Node, Node> root = node -> {
        var r = node;
        while (parent.get(r) != r)
          r = parent.get(r);
        return r;
      };
      for (var edge : edges) {
        var a = root.apply(edge.a);
        var b = root.apply(edge.b);
        if (a != b)
          parent.put(a, b);
      }
      var lengths = new IdentityHashMap<Node, Double>();
      var buckets = new HashMap<Long, List<Edge>>();
      for (var edge : edges) {
        lengths.merge(root.apply(edge.a), IndoorPedestrianNetwork.pixelLength(edge.cells, width), Double::sum);
        var keys = new HashSet<Long>();
        for (var cell : edge.cells)
          keys.add(((long) (cell % width / bucket)) << 32 | cell / width / bucket);
        keys.forEach(key -> buckets.computeIfAbsent(key, k -> new ArrayList<>()).add(edge));
      }
      // before any door, the nodes of short pieces are no entrances
      if (bridges == 0)
        for (var node : nodes)
          if (node.entrance && lengths.getOrDefault(root.apply(node), 0d) * metersPerPixel < MIN_ENTRANCE_PIECE)
            node.entrance = false;
      if (lengths.size() < 2)
        break;
      // The longest piece is never bridged from; the others go from shortest up.
      var main = lengths.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
      var pieces = new ArrayList<>(lengths.keySet());
      pieces.remove(main);
      pieces.sort(Comparator.comparingDouble(lengths::get));
      var bridged = false;
      for (var piece : pieces) {
        var own = new ArrayList<Edge>();
        for (var edge : edges)
          if (root.apply(edge.a) == piece)
            own.add(edge);
        // A piece that failed once is skipped for good, known by its first edge.
        if (own.isEmpty() || skipped.contains(own.get(0)))
          continue;
        var pieceLength = lengths.get(piece) * metersPerPixel;
        if (pieceLength < MIN_DEAD_END) {
          skipped.addAll(own);
          continue;
        }
        // a short piece needs a wall between it and the others, and some clearance
        var behindAWall = pieceLength < MIN_PIECE;
        // A piece under MIN_PIECE is bridged only across some wall, and not if it is everywhere
        // narrower than MIN_TIP_CLEARANCE.
        if (behindAWall && own.stream().flatMap(e -> e.cells.stream())
                .allMatch(c -> clearance[c] * metersPerPixel < MIN_TIP_CLEARANCE)) {
          skipped.addAll(own);
          continue;
        }
        // the closest pair of cells of the piece and of another piece, across a
        // wall thin enough and without leaving the building
        var best = reach;
        Edge fromEdge = null;
        Edge toEdge = null;
        var from = -1;
        var to = -1;
        for (var edge : own)
          for (var cell : edge.cells) {
            var x = cell % width;
            var y = cell / width;
            for (var by = y / bucket - 1; by <= y / bucket + 1; by++)
              for (var bx = x / bucket - 1; bx <= x / bucket + 1; bx++)
                for (var other : buckets.getOrDefault(((long) bx) << 32 | by, List.<Edge>of()))
                  if (root.apply(other.a) != piece)
                    for (var target : other.cells) {
                      var d = Math.hypot(target % width - x, target / width - y);
                      if (d >= best)
                        continue;
                      var wall = wallBetween(cell, target, walls, inside, width, metersPerPixel);
                      // The door may cross at most 0.6 m of wall and never leave the inside.
                      if (wall >= 0d && wall <= MAX_ASSUMED_DOOR_WALL && (!behindAWall || wall > 0)) {
                        best = d;
                        fromEdge = edge;
                        toEdge = other;
                        from = cell;
                        to = target;
                      }
                    }
          }
        if (fromEdge == null) {
          skipped.addAll(own);
          continue;
        }
        // The door ends become nodes, splitting edges where needed, before the door edge is added.
        var a = nodeAt(fromEdge, from, nodes, edges);
        var b = nodeAt(toEdge, to, nodes, edges);
        var door = new Edge(a, b, line(from, to, width));
        door.assumed = true;
        edges.add(door);
        a.edges.add(door);
        b.edges.add(door);
        bridges++;
        bridged = true;
        // After one door the pieces are recounted, since a door can merge two.
        break;
      }
      if (!bridged)
        break bridging;
    }
    if (bridges > 0)
      LOG.info("Indoor pedestrian network: {} part(s) linked through an assumed door", bridges);
  }

  /**
   * Meters of wall crossed by the straight line between two cells, {@code -1}
   * when the line leaves the inside.
   */
  private static double wallBetween(int from, int to, boolean[] walls, boolean[] inside, int width,
          double metersPerPixel) {
    var cells = line(from, to, width);
    var crossed = 0;
    for (var cell : cells)
      if (walls[cell])
        crossed++;
      else if (!inside[cell])
        return -1d;
    // Wall cells are scaled by the length of one step of the line: a 10-pixel diagonal line has
    // steps of about 1.41 pixels.
    return crossed * metersPerPixel
            * (Math.hypot(to % width - from % width, to / width - from / width) / Math.max(1, cells.size() - 1));
  }

  /** Cells of the straight line between two cells, in order. */
  private static List<Integer> line(int from, int to, int width) {
    var x0 = from % width;
    var y0 = from / width;
    var x1 = to % width;
    var y1 = to / width;
    // Steps follow the longer axis so consecutive cells are always 8-adjacent.
    var steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
    var cells = new ArrayList<Integer>();
    for (var i = 0; i <= steps; i++) {
      var t = steps == 0 ? 0d : (double) i / steps;
      cells.add((int) Math.round(y0 + (y1 - y0) * t) * width + (int) Math.round(x0 + (x1 - x0) * t));
    }
    return cells;
  }

  /** Node at the cell of an edge, splitting the edge in two if need be. */
  private static Node nodeAt(Edge edge, int cell, List<Node> nodes, List<Edge> edges) {
    var index = edge.cells.indexOf(cell);
    // A cell at either end of the edge returns the existing node; only an inner cell splits it.
    if (index <= 0)
      return edge.a;
    if (index >= edge.cells.size() - 1)
      return edge.b;
    var node = new Node(cell);
    nodes.add(node);
    // The split cell is in both halves, so the two halves keep their lengths end to end.
    var second = new Edge(node, edge.b, new ArrayList<>(edge.cells.subList(index, edge.cells.size())));
    second.assumed = edge.assumed;
    edge.b.edges.remove(edge);
    edge.b.edges.add(second);
    edge.cells = new ArrayList<>(edge.cells.subList(0, index + 1));
    edge.b = node;
    node.edges.add(edge);
    node.edges.add(second);
    edges.add(second);
    return node;
  }

  private static List<Integer> reversed(List<Integer> cells) {
    var result = new ArrayList<>(cells);
    Collections.reverse(result);
    return result;
  }

  /** Length of a piece of path, in pixels. */
  private static double pixelLength(List<Integer> cells, int width) {
    var length = 0d;
    for (var c = 1; c < cells.size(); c++)
      length += Math.hypot(cells.get(c) % width - cells.get(c - 1) % width,
              cells.get(c) / width - cells.get(c - 1) / width);
    return length;
  }

  /** Ramer-Douglas-Peucker simplification; the endpoints are kept. */
  static List<Integer> simplify(List<Integer> cells, int width, double tolerance) {
    if (cells.size() <= 2)
      return cells;
    var keep = new boolean[cells.size()];
    keep[cells.size() - 1] = true;
    keep[0] = true;
    var stack = new ArrayDeque<int[]>();
    stack.push(new int[] { 0, cells.size() - 1 });
    while (!stack.isEmpty()) {
      var range = stack.pop();
      var ax = (double) (cells.get(range[0]) % width);
      var ay = (double) (cells.get(range[0]) / width);
      var bx = (double) (cells.get(range[1]) % width);
      var by = (double) (cells.get(range[1]) / width);
      var dx = bx - ax;
      var dy = by - ay;
      var length2 = dx * dx + dy * dy;
      var farthest = -1;
      // Only points farther than the tolerance split a range, so the start value is the tolerance.
      var max = tolerance;
      for (var i = range[0] + 1; i < range[1]; i++) {
        var px = cells.get(i) % width - ax;
        var py = cells.get(i) / width - ay;
        var t = length2 == 0d ? 0d : Math.max(0d, Math.min(1d, (px * dx + py * dy) / length2));
        var distance = Math.hypot(px - t * dx, py - t * dy);
        if (distance > max) {
          max = distance;
          farthest = i;
        }
      }
      if (farthest >= 0) {
        keep[farthest] = true;
        stack.push(new int[] { range[0], farthest });
        stack.push(new int[] { farthest, range[1] });
      }
    }
    var result = new ArrayList<Integer>();
    for (var i = 0; i < cells.size(); i++)
      if (keep[i])
        result.add(cells.get(i));
    return result;
  }

  /**
   * Debug picture: walls in dark grey, walkable cells in light blue, the paths of
   * the longest piece in red and the others in purple, entrances in green and the
   * other nodes in blue.
   */
  static BufferedImage debugPicture(Level level) {
    var width = level.width();
    var height = level.walls().height();
    var picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (var i = 0; i < width * height; i++)
      picture.setRGB(i % width, i / width, level.walls().mask()[i] ? 0x202020
              : level.walkable()[i] ? 0xDCECFF : 0xFFFFFF);
    var g = picture.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setStroke(new BasicStroke(3f));
    var tolerance = SIMPLIFY / level.walls().metersPerPixel();
    // connected pieces of the network
    var parent = new IdentityHashMap<Node, Node>();
    level.nodes().forEach(node -> parent.put(node, node));
    for (var edge : level.edges()) {
      var a = edge.a;
      var b = edge.b;
      while (parent.get(a) != a)
        a = parent.get(a);
      while (parent.get(b) != b)
        b = parent.get(b);
      if (a != b)
        parent.put(a, b);
    }
    // the longest piece
    var lengths = new IdentityHashMap<Node, Double>();
    Node main = null;
    for (var edge : level.edges()) {
      var root = edge.a;
      while (parent.get(root) != root)
        root = parent.get(root);
      var total = lengths.merge(root, IndoorPedestrianNetwork.pixelLength(edge.cells, width), Double::sum);
      // The longest piece is chosen while summing, on running totals, so a later piece can take
      // over.
      if (main == null || total > lengths.get(main))
        main = root;
    }
    for (var edge : level.edges()) {
      var root = edge.a;
      while (parent.get(root) != root)
        root = parent.get(root);
      g.setColor(root == main ? new Color(208, 32, 32) : new Color(160, 32, 224));
      var cells = IndoorPedestrianNetwork.simplify(edge.cells, width, tolerance);
      for (var c = 1; c < cells.size(); c++)
        g.drawLine(cells.get(c - 1) % width, cells.get(c - 1) / width,
                cells.get(c) % width, cells.get(c) / width);
    }
    for (var node : level.nodes()) {
      var radius = node.entrance ? 9 : 5;
      g.setColor(node.entrance ? new Color(16, 160, 48) : new Color(32, 64, 208));
      g.fillOval(node.cell % width - radius, node.cell / width - radius, 2 * radius, 2 * radius);
    }
    g.dispose();
    return picture;
  }
}
