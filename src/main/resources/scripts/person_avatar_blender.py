"""Blender script of Person3DModelResource: builds a standing person avatar and writes a GLB.

Run by Person3DModelResource.BlenderPersonGlbBuilder.build as
    blender --background --factory-startup --python person_avatar_blender.py -- <person.json> <roles.json> <style.json> <output.glb>
The inputs are the ones PersonGlbBuilder reads: the person (its "property" list gives "height" or
"taille"), its roles, and the style plan of the resource (colours, "heightMeters",
"orientationRadians", and the "torsoTextureFile" / "trousersTextureFile" images when they exist).
The figure is PersonGlbBuilder.createAvatar's with the neutral body profile, in simple shapes: its
parts have the same names, positions and sizes, given here as there in glTF axes (the "left"
parts at negative x, y up, z forward) and turned into Blender's (x, -z, y), which the glTF export
turns back. The person, the roles and the style plan are kept in the GLB's extras, as the Java builder does.
"""
import json
import math
import re
import struct
import sys

import bmesh
import bpy
from mathutils import Matrix

# PersonGlbBuilder's material names, fallback colours (glTF factors) and roughness.
DEFAULTS = {"skinColor": ("skin", (0.72, 0.58, 0.48), 0.72), "hairColor": ("hair", (0.03, 0.025, 0.02), 0.5),
            "uniformColor": ("uniform", (0.025, 0.06, 0.1), 0.62), "trousersColor": ("trousers", (0.012, 0.014, 0.018), 0.64),
            "bootsColor": ("boots", (0.005, 0.005, 0.006), 0.35), "eyeColor": ("eye_color", (0.07, 0.12, 0.16), 0.38)}
FACE_COLORS = ("skinColor", "hairColor", "eyeColor")
# The style plan's image files that replace a colour.
TEXTURES = {"uniformColor": "torsoTextureFile", "trousersColor": "trousersTextureFile"}
# Neutral body profile of PersonGlbBuilder.createAvatar (build 1).
SHOULDER, HIP, WAIST, TORSO_DEPTH = 0.195, 0.175, 0.162, 0.128
ARM, FOREARM, UPPER_LEG, LOWER_LEG = 0.054, 0.045, 0.070, 0.058


# ---------------------------------------------------------------- inputs

def property_value(person, name):
    """Value of the person's first property of that name (any case), as a string."""
    for prop in person.get("property") or []:
        if isinstance(prop, dict) and str(prop.get("name", "")).lower() == name.lower() and prop.get("value") is not None:
            return str(prop["value"])
    return None


def number_property(person, name, fallback):
    value = property_value(person, name)
    try:
        return float(re.sub(r"[^0-9.\-]", "", value.replace(",", "."))) if value and value.strip() else fallback
    except ValueError:
        return fallback


def height_of(person, style):
    """Height in metres: "height", else "taille", else the plan's heightMeters; centimetres above 3."""
    plan_height = style.get("heightMeters") if isinstance(style.get("heightMeters"), (int, float)) else 1.72
    height = number_property(person, "height", number_property(person, "taille", plan_height))
    if height > 3:
        height /= 100
    return max(1.20, min(2.35, height))


def has_role(roles, *tokens):
    text = " ".join(json.dumps(role) for role in roles).lower()
    return any(token in text for token in tokens)


def accent_default(roles):
    """PersonGlbBuilder's accent colour when the plan has none: red for medical roles, yellow for
    security roles, else light blue."""
    if has_role(roles, "medical", "health", "doctor", "nurse", "secours"):
        return (0.90, 0.08, 0.08)
    if has_role(roles, "security", "police", "guard", "securite"):
        return (0.95, 0.72, 0.12)
    return (0.30, 0.82, 0.95)


# ---------------------------------------------------------------- materials

def srgb_to_linear(c):
    return c / 12.92 if c <= 0.04045 else ((c + 0.055) / 1.055) ** 2.4


def plan_color(style, key, fallback):
    """The "#RRGGBB" colour of the plan (of its face first for skin, hair and eyes), else fallback."""
    face = style.get("face") if isinstance(style.get("face"), dict) else {}
    value = face.get(key) if key in FACE_COLORS else None
    if not value:
        value = style.get(key)
    if isinstance(value, str) and re.fullmatch(r"#[0-9a-fA-F]{6}", value):
        return tuple(srgb_to_linear(int(value[i:i + 2], 16) / 255) for i in (1, 3, 5))
    return fallback


def material(name, rgb, roughness, metallic, image=None):
    """Principled material of the colour, or showing the image file when one is given."""
    mat = bpy.data.materials.new(name)
    mat.use_nodes = True
    bsdf = mat.node_tree.nodes["Principled BSDF"]
    bsdf.inputs["Base Color"].default_value = list(rgb) + [1.0]
    bsdf.inputs["Roughness"].default_value, bsdf.inputs["Metallic"].default_value = roughness, metallic
    if image:
        texture = mat.node_tree.nodes.new("ShaderNodeTexImage")
        texture.image = bpy.data.images.load(image)
        mat.node_tree.links.new(texture.outputs["Color"], bsdf.inputs["Base Color"])
    return mat


def materials(style, roles):
    """The materials of the avatar by colour key; the costume shows its texture when one is given."""
    made = {}
    for key, (name, fallback, roughness) in DEFAULTS.items():
        image = style.get(TEXTURES.get(key))
        if isinstance(image, str) and image:
            made[key] = material(name, (1.0, 1.0, 1.0), roughness, 0.0, image)
        else:
            made[key] = material(name, plan_color(style, key, fallback), roughness, 0.0)
    made["accentColor"] = material("accent", plan_color(style, "accentColor", accent_default(roles)), 0.28, 0.35)
    return made


# ---------------------------------------------------------------- shapes

def place(center, scale):
    """Matrix putting a unit shape at a glTF centre with glTF scales, in Blender axes."""
    x, y, z = center
    sx, sy, sz = scale
    return Matrix.Translation((x, -z, y)) @ Matrix.Diagonal((sx, sz, sy, 1.0))


def ellipsoid(bm, center, radii, segments=24, rings=12):
    bmesh.ops.create_uvsphere(bm, u_segments=segments, v_segments=rings, radius=1.0,
                              matrix=place(center, radii), calc_uvs=True)


def box(bm, center, size):
    bmesh.ops.create_cube(bm, size=1.0, matrix=place(center, size), calc_uvs=True)


def capsule(bm, center, rx, length, rz):
    """Upright cylinder with rounded ends, of full length along y (PersonGlbBuilder.capsuleY)."""
    cap = min(length * 0.28, max(rx, rz))
    shaft = max(0.01, length - 2 * cap)
    x, y, z = center
    bmesh.ops.create_cone(bm, cap_ends=True, segments=18, radius1=1.0, radius2=1.0, depth=1.0,
                          matrix=place(center, (rx, shaft, rz)), calc_uvs=True)
    for end in (y + shaft / 2, y - shaft / 2):
        ellipsoid(bm, (x, end, z), (rx, cap, rz), 18, 8)


def add_part(name, mat, root, *shapes):
    """Object named name, made of the shapes (functions of a bmesh), child of root."""
    bm = bmesh.new()
    bm.loops.layers.uv.new("UVMap")
    for shape in shapes:
        shape(bm)
    mesh = bpy.data.meshes.new(name)
    bm.to_mesh(mesh)
    bm.free()
    mesh.materials.append(mat)
    obj = bpy.data.objects.new(name, mesh)
    bpy.context.scene.collection.objects.link(obj)
    obj.parent = root
    return obj


# ---------------------------------------------------------------- avatar

def build_avatar(style, roles, h, root):
    """The parts of PersonGlbBuilder.createAvatar for a person of height h (metres)."""
    mats = materials(style, roles)
    skin, uniform, trousers = mats["skinColor"], mats["uniformColor"], mats["trousersColor"]
    add_part("head", skin, root, lambda bm: ellipsoid(bm, (0, h * 0.91, 0.015), (0.085, 0.115, 0.075)))
    add_part("hair", mats["hairColor"], root, lambda bm: ellipsoid(bm, (0, h * 0.945, -0.015), (0.095, 0.070, 0.080), 24, 8))
    add_part("torso_upper_uniform", uniform, root,
             lambda bm: ellipsoid(bm, (0, h * 0.70, 0), (SHOULDER * 0.90, h * 0.105, TORSO_DEPTH * 0.58), 28, 10))
    add_part("torso_waist_uniform", uniform, root,
             lambda bm: ellipsoid(bm, (0, h * 0.58, 0), (WAIST * 0.86, h * 0.105, TORSO_DEPTH * 0.50), 28, 10))
    add_part("pelvis", trousers, root,
             lambda bm: ellipsoid(bm, (0, h * 0.47, 0), (HIP * 0.94, h * 0.072, TORSO_DEPTH * 0.50), 24, 8))
    for side, side_name in ((-1, "left"), (1, "right")):
        arm_x, leg_x = side * SHOULDER, side * HIP * 0.42
        add_part(side_name + "_eye_color", mats["eyeColor"], root,
                 lambda bm: ellipsoid(bm, (side * 0.030, h * 0.924, 0.089), (0.006, 0.005, 0.003), 8, 4))
        add_part(side_name + "_upper_arm", uniform, root,
                 lambda bm: capsule(bm, (arm_x * 1.05, h * 0.66, 0), ARM * 0.48, h * 0.25, ARM * 0.48))
        add_part(side_name + "_forearm", skin, root,
                 lambda bm: capsule(bm, (arm_x * 1.08, h * 0.49, 0), FOREARM * 0.48, h * 0.18, FOREARM * 0.48))
        add_part(side_name + "_hand", skin, root,
                 lambda bm: ellipsoid(bm, (arm_x * 1.08, h * 0.37, 0.012), (FOREARM * 1.18 * 0.55, 0.030, 0.026), 14, 8))
        add_part(side_name + "_upper_leg", trousers, root,
                 lambda bm: capsule(bm, (leg_x, h * 0.30, 0), UPPER_LEG * 0.50, h * 0.32, UPPER_LEG * 0.43))
        add_part(side_name + "_lower_leg", trousers, root,
                 lambda bm: capsule(bm, (leg_x, h * 0.11, 0), LOWER_LEG * 0.50, h * 0.23, LOWER_LEG * 0.45))
        add_part(side_name + "_boot", mats["bootsColor"], root,
                 lambda bm: box(bm, (leg_x, 0.025, 0.055), (0.090, 0.035, 0.150)),
                 lambda bm: ellipsoid(bm, (leg_x, 0.027, 0.130), (0.047, 0.025, 0.055), 14, 8))
    # The accent colour, as in PersonGlbBuilder.addHeadgear and addCostumeDetails.
    accent = mats["accentColor"]
    headgear, costume = str(style.get("headgear", "")).lower(), str(style.get("costumeType", "")).lower()
    accessory = str(style.get("accessory", "")).lower()
    if headgear == "helmet":
        add_part("helmet", accent, root, lambda bm: ellipsoid(bm, (0, h * 0.952, 0.005), (0.102, 0.055, 0.085), 24, 8))
    elif headgear in ("cap", "medical_cap"):
        add_part("cap_crown", accent, root, lambda bm: box(bm, (0, h * 0.956, 0.010), (0.150, 0.035, 0.130)))
        add_part("cap_visor", accent, root, lambda bm: box(bm, (0, h * 0.938, 0.090), (0.130, 0.012, 0.075)))
    if costume == "firefighter" or accessory == "reflective_stripes":
        add_part("reflective_chest_stripe", accent, root, lambda bm: box(bm, (0, h * 0.70, 0.091), (SHOULDER * 1.55, 0.018, 0.012)))
        add_part("reflective_waist_stripe", accent, root, lambda bm: box(bm, (0, h * 0.58, 0.091), (SHOULDER * 1.45, 0.018, 0.012)))
    if costume == "medical" or accessory == "medical_bag":
        add_part("medical_cross", accent, root,
                 lambda bm: box(bm, (SHOULDER * 0.42, h * 0.70, 0.093), (0.012, 0.065, 0.012)),
                 lambda bm: box(bm, (SHOULDER * 0.42, h * 0.70, 0.095), (0.055, 0.012, 0.012)))


def add_extras(path, extras):
    """Rewrites the GLB at path with extras at the top of its JSON chunk."""
    with open(path, "rb") as file:
        data = file.read()
    json_length = struct.unpack_from("<I", data, 12)[0]
    gltf = json.loads(data[20:20 + json_length])
    gltf["extras"] = extras
    chunk = json.dumps(gltf, separators=(",", ":")).encode("utf-8")
    chunk += b" " * (-len(chunk) % 4)
    rest = data[20 + json_length:]
    with open(path, "wb") as file:
        file.write(struct.pack("<4sII", b"glTF", 2, 20 + len(chunk) + len(rest)))
        file.write(struct.pack("<I4s", len(chunk), b"JSON") + chunk + rest)


def main():
    person_file, roles_file, style_file, target = sys.argv[sys.argv.index("--") + 1:][:4]
    loaded = []
    for source in (person_file, roles_file, style_file):
        with open(source, encoding="utf-8") as file:
            loaded.append(json.load(file))
    person, roles, style = loaded
    bpy.ops.wm.read_factory_settings(use_empty=True)
    root = bpy.data.objects.new("generated_person_avatar_root", None)
    bpy.context.scene.collection.objects.link(root)
    orientation = style.get("orientationRadians")
    root.rotation_euler = (0.0, 0.0, orientation if isinstance(orientation, (int, float)) else 0.0)
    build_avatar(style, roles, height_of(person, style), root)
    bpy.ops.export_scene.gltf(filepath=target, export_format="GLB")
    plan = {key: value for key, value in style.items() if key not in ("torsoTextureFile", "trousersTextureFile")}
    add_extras(target, {"person": person, "roles": roles, "avatarStylePlan": plan,
                        "style": "Generated full-body stylized avatar from person properties and roles."})


try:
    main()
except Exception:
    import traceback
    traceback.print_exc()
    sys.exit(1)
