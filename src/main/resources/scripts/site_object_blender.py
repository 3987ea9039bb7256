"""Blender script of Site3DModelResource: builds the payload's model and writes a GLB.

Run by Site3DModelResource.generateWithBlender as
    blender --background --factory-startup --python site_object_blender.py -- <input.json> <output.glb>
The input is the JSON payload built by the resource (kind OBJECT, SURFACE or SITE, the footprint
"points" in lat/lng, the "aiPlan", the "indoor" levels, the "satellite" and "texture" images).
Frame: metres, x east, y north, z up, origin at the mean of the footprint points, as in
Site3DModelResource.addFootprintInMetres and IndoorPlanReader.Frame. Each Blender object is named
after the part or element it comes from, so that these names reach the GLB.
"""
import json
import math
import sys

import bmesh
import bpy
from mathutils import Euler, Matrix
from mathutils.geometry import tessellate_polygon

# Ground colour when no image is given: the fill of the missing orthophoto tiles.
GROUND_COLOR = "#6b7a5a"
# Default wall colour of a building, as SiteElementsDetector gives to OpenStreetMap buildings.
WALL_COLOR = "#d8d2c4"
POOL_COLOR = "#3a9fd8"
HEDGE_COLOR = "#3d5e2b"
CROWN_COLOR = "#4a7a32"
TRUNK_COLOR = "#6b4a2b"
INDOOR_WALL_COLOR = "#f2f0eb"

# Roughness and metallic of the "material" values of PRIMITIVES_PROMPT.
FINISHES = {"matte": (0.9, 0.0), "metal": (0.35, 1.0), "glass": (0.05, 0.0), "wood": (0.7, 0.0),
            "plastic": (0.4, 0.0), "fabric": (1.0, 0.0), "emissive": (0.5, 0.0)}

_materials = {}


# ---------------------------------------------------------------- coordinates

class Frame:
    """Local metres around the mean of the footprint points (IndoorPlanReader.Frame)."""

    def __init__(self, points):
        self.lat0 = sum(p["lat"] for p in points) / len(points) if points else 0.0
        self.lng0 = sum(p["lng"] for p in points) / len(points) if points else 0.0
        self.points = points

    def local(self, lat, lng):
        return ((lng - self.lng0) * 111320 * math.cos(math.radians(self.lat0)), (lat - self.lat0) * 110540)

    def normalized(self, xy):
        """Point of a site layout: x from 0 (west) to 1 (east), y from 0 (north) to 1 (south) over
        the bounding box of the points, which the orthophoto covers exactly."""
        lats = [p["lat"] for p in self.points]
        lngs = [p["lng"] for p in self.points]
        return self.local(max(lats) - xy[1] * (max(lats) - min(lats)),
                          min(lngs) + xy[0] * (max(lngs) - min(lngs)))


def polygon(points, convert=lambda xy: (xy[0], xy[1])):
    """List of [x, y] points as (x, y) tuples, through convert."""
    return [convert(p) for p in points or [] if isinstance(p, list) and len(p) >= 2]


def items(plan, key):
    """The JSON objects listed under key."""
    return [item for item in plan.get(key) or [] if isinstance(item, dict)]


def number(value, default):
    return value if isinstance(value, (int, float)) and value > 0 else default


# ---------------------------------------------------------------- materials

def srgb_to_linear(c):
    return c / 12.92 if c <= 0.04045 else ((c + 0.055) / 1.055) ** 2.4


def material(color, finish="matte"):
    """Principled material of a "#RRGGBB" colour (grey when invalid) and a finish of FINISHES."""
    color = color if isinstance(color, str) and len(color) == 7 and color.startswith("#") else "#999999"
    finish = finish if finish in FINISHES else "matte"
    key = (color.lower(), finish)
    if key not in _materials:
        try:
            rgb = [srgb_to_linear(int(color[i:i + 2], 16) / 255) for i in (1, 3, 5)]
        except ValueError:
            rgb = [0.3, 0.3, 0.3]
        mat = bpy.data.materials.new(f"{finish} {color}")
        mat.use_nodes = True
        bsdf = mat.node_tree.nodes["Principled BSDF"]
        bsdf.inputs["Base Color"].default_value = rgb + [1.0]
        bsdf.inputs["Roughness"].default_value, bsdf.inputs["Metallic"].default_value = FINISHES[finish]
        if finish == "glass":
            bsdf.inputs["Alpha"].default_value = 0.35
            mat.blend_method = "BLEND"
        if finish == "emissive":
            emission = bsdf.inputs.get("Emission Color") or bsdf.inputs["Emission"]
            emission.default_value = rgb + [1.0]
            if "Emission Strength" in bsdf.inputs:
                bsdf.inputs["Emission Strength"].default_value = 1.0
        _materials[key] = mat
    return _materials[key]


def image_material(path):
    """Material showing an image file (texture, satellite view or indoor plan)."""
    if path not in _materials:
        mat = bpy.data.materials.new(path.rsplit("/", 1)[-1])
        mat.use_nodes = True
        nodes = mat.node_tree.nodes
        texture = nodes.new("ShaderNodeTexImage")
        texture.image = bpy.data.images.load(path)
        bsdf = nodes["Principled BSDF"]
        bsdf.inputs["Roughness"].default_value = 1.0
        mat.node_tree.links.new(texture.outputs["Color"], bsdf.inputs["Base Color"])
        _materials[path] = mat
    return _materials[path]


# ---------------------------------------------------------------- meshes

def add_object(name, bm, materials):
    """Links a new object (and mesh) named name, made of the bmesh and its materials."""
    mesh = bpy.data.meshes.new(name)
    bm.to_mesh(mesh)
    bm.free()
    for mat in materials:
        mesh.materials.append(mat)
    obj = bpy.data.objects.new(name, mesh)
    bpy.context.scene.collection.objects.link(obj)
    return obj


def fill(bm, outline, holes=(), z=0.0, material_index=0):
    """Flat triangles over the outline minus the holes, at height z."""
    loops = [[(x, y, z) for x, y in ring] for ring in [outline] + [h for h in holes if len(h) >= 3]]
    verts = [bm.verts.new(p) for ring in loops for p in ring]
    faces = []
    for tri in tessellate_polygon(loops):
        try:
            face = bm.faces.new([verts[i] for i in tri])
            face.material_index = material_index
            face.normal_update()
            if face.normal.z < 0:
                face.normal_flip()
            faces.append(face)
        except ValueError:  # degenerate triangle
            pass
    return faces


def prism(bm, ring, z0, z1, material_index=0):
    """Closed solid of a convex 2D ring between heights z0 and z1."""
    ring = ring if signed_area(ring) > 0 else ring[::-1]
    bottom = [bm.verts.new((x, y, z0)) for x, y in ring]
    top = [bm.verts.new((x, y, z1)) for x, y in ring]
    faces = [bm.faces.new(bottom[::-1]), bm.faces.new(top)]
    for i in range(len(ring)):
        j = (i + 1) % len(ring)
        faces.append(bm.faces.new([bottom[i], bottom[j], top[j], top[i]]))
    for face in faces:
        face.material_index = material_index
    return faces


def uv_map(bm, uv_of):
    """Sets the UV of each corner from its vertex position."""
    layer = bm.loops.layers.uv.new("UVMap")
    for face in bm.faces:
        for loop in face.loops:
            loop[layer].uv = uv_of(loop.vert.co.x, loop.vert.co.y)


def signed_area(ring):
    return sum(x1 * y2 - x2 * y1 for (x1, y1), (x2, y2) in zip(ring, ring[1:] + ring[:1])) / 2


def perimeter(ring):
    return sum(math.hypot(x2 - x1, y2 - y1) for (x1, y1), (x2, y2) in zip(ring, ring[1:] + ring[:1]))


# ---------------------------------------------------------------- elements

def building(name, outline, openings, height, roof_style, wall_color):
    """Walls following the outline up to height, the openings left open to the ground, and a
    flat, hip or dome roof following the outline (the top inset step by step)."""
    if len(outline) < 3:
        return None
    openings = [o for o in openings if len(o) >= 3]
    bm = bmesh.new()
    faces = fill(bm, outline, openings)
    extruded = bmesh.ops.extrude_face_region(bm, geom=faces)
    bmesh.ops.translate(bm, vec=(0, 0, height),
                        verts=[g for g in extruded["geom"] if isinstance(g, bmesh.types.BMVert)])
    top = [g for g in extruded["geom"] if isinstance(g, bmesh.types.BMFace)]
    bmesh.ops.recalc_face_normals(bm, faces=bm.faces[:])
    # The roof width: 90 % of area / perimeter stays within half of the narrowest wing.
    area = abs(signed_area(outline)) - sum(abs(signed_area(o)) for o in openings)
    length = sum(perimeter(ring) for ring in [outline] + openings)
    reach = 0.9 * area / length if length > 0 else 0.0
    if roof_style == "hip":
        steps = [(reach, reach * math.tan(math.radians(30)))]
    elif roof_style == "dome":
        angles = [math.radians(15 * i) for i in range(7)]
        steps = [(reach * (math.cos(a) - math.cos(b)), reach * (math.sin(b) - math.sin(a)))
                 for a, b in zip(angles, angles[1:])]
    else:
        steps = []
    for thickness, depth in steps:
        bmesh.ops.inset_region(bm, faces=top, thickness=thickness, depth=depth,
                               use_boundary=True, use_even_offset=True)
    bmesh.ops.recalc_face_normals(bm, faces=bm.faces[:])
    return add_object(name, bm, [material(wall_color or WALL_COLOR)])


def part(spec, index):
    """A primitive of PRIMITIVES_PROMPT: box, cylinder, sphere, cone or torus of full size
    [sx, sy, sz], centred on position, rotated in degrees around x, y, z."""
    shape = spec.get("shape", "box")
    size = [number(v, 0.01) for v in (spec.get("size") or [])[:3]]
    size += [1.0] * (3 - len(size))
    position = [(v if isinstance(v, (int, float)) else 0.0) for v in (spec.get("position") or [])[:3]]
    position += [0.0] * (3 - len(position))
    rotation = [math.radians(v if isinstance(v, (int, float)) else 0.0) for v in (spec.get("rotation") or [])[:3]]
    rotation += [0.0] * (3 - len(rotation))
    if shape == "cylinder":
        bpy.ops.mesh.primitive_cylinder_add(vertices=32, radius=0.5, depth=1.0)
    elif shape == "cone":
        bpy.ops.mesh.primitive_cone_add(vertices=32, radius1=0.5, radius2=0.0, depth=1.0)
    elif shape == "sphere":
        bpy.ops.mesh.primitive_uv_sphere_add(segments=32, ring_count=16, radius=0.5)
    elif shape == "torus":
        # Outer diameter 1 with the tube in proportion, then scaled to the real outer diameter.
        outer = max(size[0], size[1])
        tube = min(size[2] / outer, 0.5) / 2
        bpy.ops.mesh.primitive_torus_add(major_radius=0.5 - tube, minor_radius=tube)
        size = [size[0], size[1], outer]
    else:
        bpy.ops.mesh.primitive_cube_add(size=1.0)
    obj = bpy.context.active_object
    obj.name = obj.data.name = str(spec.get("name") or f"part {index + 1}")
    obj.location, obj.rotation_euler, obj.scale = position, Euler(rotation, "XYZ"), size
    obj.data.materials.append(material(spec.get("color"), spec.get("material")))
    return obj


def tree(name, x, y, radius):
    """A trunk and a round crown of the given radius."""
    bm = bmesh.new()
    trunk_height = max(1.5, radius)
    bmesh.ops.create_cone(bm, cap_ends=True, segments=12, radius1=max(0.1, radius * 0.12),
                          radius2=max(0.1, radius * 0.12), depth=trunk_height,
                          matrix=Matrix.Translation((x, y, trunk_height / 2)))
    for face in bm.faces:
        face.material_index = 1
    bmesh.ops.create_uvsphere(bm, u_segments=16, v_segments=10, radius=radius,
                              matrix=Matrix.Translation((x, y, trunk_height + radius * 0.8)))
    return add_object(name, bm, [material(CROWN_COLOR), material(TRUNK_COLOR)])


def hedge(name, line, width, height):
    """A box of the hedge's width and height along each segment of its line."""
    bm = bmesh.new()
    for (x1, y1), (x2, y2) in zip(line, line[1:]):
        length = math.hypot(x2 - x1, y2 - y1)
        if length > 0:
            nx, ny = -(y2 - y1) / length * width / 2, (x2 - x1) / length * width / 2
            prism(bm, [(x1 - nx, y1 - ny), (x2 - nx, y2 - ny), (x2 + nx, y2 + ny), (x1 + nx, y1 + ny)], 0, height)
    bmesh.ops.remove_doubles(bm, verts=bm.verts[:], dist=0.001)
    return add_object(name, bm, [material(HEDGE_COLOR)])


def pool(name, outline):
    """Water surface just above the ground over the footprint."""
    bm = bmesh.new()
    fill(bm, outline, z=0.03)
    return add_object(name, bm, [material(POOL_COLOR, "glass")])


def ground(name, outline, image):
    """Flat ground over the outline, showing the image stretched over its bounding box."""
    bm = bmesh.new()
    fill(bm, outline)
    xs, ys = [p[0] for p in outline], [p[1] for p in outline]
    width, depth = max(max(xs) - min(xs), 1e-6), max(max(ys) - min(ys), 1e-6)
    uv_map(bm, lambda x, y: ((x - min(xs)) / width, (y - min(ys)) / depth))
    return add_object(name, bm, [image_material(image) if image else material(GROUND_COLOR)])


def indoor_level(level):
    """Walls, outer facades and floors of a level read by IndoorPlanReader, the floors showing
    the plan image through the level's uv mapping (u = a x + b y + c, v = d x + e y + f)."""
    z = level.get("z", 0.0) or 0.0
    top = z + number(level.get("height"), 3.0)
    bm = bmesh.new()
    for wall in level.get("walls") or []:
        if len(polygon(wall)) >= 3:
            prism(bm, polygon(wall), z, top, 0)
    for facade in level.get("facades") or []:
        ends = polygon(facade)
        if len(ends) == 2:
            (x1, y1), (x2, y2) = ends
            verts = [bm.verts.new(p) for p in [(x1, y1, z), (x2, y2, z), (x2, y2, top), (x1, y1, top)]]
            bm.faces.new(verts).material_index = 1
    for floor in level.get("floors") or []:
        if len(polygon(floor)) >= 3:
            fill(bm, polygon(floor), z=z, material_index=2)
    uv = level.get("uv")
    if isinstance(uv, list) and len(uv) == 6:
        uv_map(bm, lambda x, y: (uv[0] * x + uv[1] * y + uv[2], uv[3] * x + uv[4] * y + uv[5]))
    image = level.get("image")
    floor_material = image_material(image) if isinstance(image, str) and image else material(WALL_COLOR)
    name = str(level.get("name") or "level")
    return add_object(name, bm, [material(INDOOR_WALL_COLOR), material(WALL_COLOR), floor_material])


# ---------------------------------------------------------------- payload

def build_plan(plan, frame, outline, name):
    """Objects of an "aiPlan": the building and parts of PRIMITIVES_PROMPT, the dimensions of
    OBJECT_PROMPT, and the buildings, pools, trees and hedges of a site layout."""
    built = []
    spec = plan.get("building")
    if isinstance(spec, dict):
        built.append(building(name or "building", outline, [polygon(o) for o in spec.get("openings") or []],
                              number(spec.get("height"), 6.0), spec.get("roofStyle"), spec.get("wallColor")))
    for i, spec in enumerate(items(plan, "parts")):
        built.append(part(spec, i))
    dims = plan.get("dimensions")
    if isinstance(dims, dict):
        width, depth = number(dims.get("width"), 10.0), number(dims.get("depth"), 10.0)
        box = outline or [(-width / 2, -depth / 2), (width / 2, -depth / 2), (width / 2, depth / 2), (-width / 2, depth / 2)]
        roof = "hip" if plan.get("roofStyle") in ("gable", "hip") else "flat"
        built.append(building(name or "building", box, [], number(dims.get("height"), 6.0), roof,
                              (plan.get("colors") or {}).get("primary")))
    # Site layout: normalized coordinates over the bounding box of the points.
    if len(frame.points) >= 3:
        to_local = frame.normalized
        for i, spec in enumerate(items(plan, "buildings")):
            built.append(building(str(spec.get("name") or f"building {i + 1}"),
                                  polygon(spec.get("footprint"), to_local),
                                  [polygon(o, to_local) for o in spec.get("openings") or []],
                                  number(spec.get("height"), 6.0), spec.get("roofStyle"), spec.get("wallColor")))
        for i, spec in enumerate(items(plan, "pools")):
            footprint = polygon(spec.get("footprint"), to_local)
            if len(footprint) >= 3:
                built.append(pool(str(spec.get("name") or f"pool {i + 1}"), footprint))
        for i, spec in enumerate(items(plan, "trees")):
            if isinstance(spec.get("x"), (int, float)) and isinstance(spec.get("y"), (int, float)):
                x, y = to_local((spec["x"], spec["y"]))
                built.append(tree(str(spec.get("name") or f"tree {i + 1}"), x, y, number(spec.get("radius"), 2.0)))
        for i, spec in enumerate(items(plan, "hedges")):
            line = polygon(spec.get("line"), to_local)
            if len(line) >= 2:
                built.append(hedge(str(spec.get("name") or f"hedge {i + 1}"), line,
                                   number(spec.get("width"), 1.0), number(spec.get("height"), 1.5)))
    return [obj for obj in built if obj is not None]


def image_path(reference):
    """Path of a {"path": ...} image reference of the payload."""
    return reference.get("path") if isinstance(reference, dict) and reference.get("path") else None


def main():
    source, target = sys.argv[sys.argv.index("--") + 1:][:2]
    with open(source, encoding="utf-8") as file:
        payload = json.load(file)
    bpy.ops.wm.read_factory_settings(use_empty=True)
    kind = payload.get("kind", "")
    points = [p for p in payload.get("points") or []
              if isinstance(p, dict) and isinstance(p.get("lat"), (int, float)) and isinstance(p.get("lng"), (int, float))]
    frame = Frame(points)
    outline = [frame.local(p["lat"], p["lng"]) for p in points] if len(points) >= 3 else []
    name = payload.get("name") if isinstance(payload.get("name"), str) and payload.get("name") else None
    built = build_plan(payload.get("aiPlan") or {}, frame, outline, name)
    built += [indoor_level(level) for level in items(payload.get("indoor") or {}, "levels")]
    # A surface is its ground; a site lies on its ground; an object with nothing else shows its
    # footprint.
    if outline and (kind in ("SURFACE", "SITE") or not built):
        image = image_path(payload.get("texture")) or image_path(payload.get("satellite"))
        own = kind == "SURFACE" or not built
        built.append(ground(name if own and name else "ground", outline, image))
    if not built:
        raise ValueError("the payload describes nothing to build (no plan, no indoor level, fewer than 3 points)")
    bpy.ops.export_scene.gltf(filepath=target, export_format="GLB")


try:
    main()
except Exception:
    import traceback
    traceback.print_exc()
    sys.exit(1)
