package dev.galvimex.slate.core.stage.scene;

import dev.galvimex.slate.core.stage.anim.CameraPath;
import dev.galvimex.slate.core.stage.anim.CameraPose;
import dev.galvimex.slate.core.stage.anim.IdleMotion;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A scene as a scene file describes it.
 */
public final class Scene {

    /**
     * A scene's camera: where it rests, how it moves while resting, the moves it opens with (each
     * starting where the one before ended) and its clip distances.
     */
    public record CameraConfig(CameraPose rest, @Nullable IdleMotion idle, List<CameraPath> intro,
                               float near, float far) {
    }

    private final net.minecraft.resources.ResourceLocation id;
    private final com.google.gson.JsonObject json;
    private final CameraConfig camera;
    @Nullable private final SceneLook look;

    Scene(net.minecraft.resources.ResourceLocation id, com.google.gson.JsonObject json) {
        this.id = id;
        this.json = json;
        // A missing "camera" key, or one that is not an object, goes in as null and gives the
        // default camera.
        this.camera = camera(json.has("camera") && json.get("camera").isJsonObject() ? json.getAsJsonObject("camera") : null);
        // The look may be null, and then applyLook leaves the stage untouched.
        this.look = SceneLook.parse(json);
    }

    /** The scene's id, as {@code slate_menu:title/hearth}. */
    public net.minecraft.resources.ResourceLocation id() {
        return id;
    }

    /** The scene's camera; a plain one at rest when the file names none. */
    public CameraConfig camera() {
        return camera;
    }

    /** A top-level object of the file by its key, as a module's own part of the scene; null when there is none. */
    @Nullable
    public com.google.gson.JsonObject section(String key) {
        // A key holding an array, string or number counts as absent, the same as a missing key.
        return json.has(key) && json.get(key).isJsonObject() ? json.getAsJsonObject(key) : null;
    }

    /** Puts the scene's sky, lighting and finish on the stage; a scene with no look leaves the stage as it is. */
    public void applyLook(dev.galvimex.slate.core.stage.Stage stage) {
        if (look == null) return;
        look.addSky(stage);
        look.applyLight(stage);
    }

    /** The scene's build, or null when it has none. */
    @Nullable
    public dev.galvimex.slate.core.stage.builds.BuildSpec build() {
        // Parsed afresh on every call, so each call returns a new result.
        return dev.galvimex.slate.core.stage.builds.BuildSpec.parse(id, section("build"));
    }

    /** Reads {@code camera}: {@code position} and {@code target} as [x, y, z], {@code fov}, {@code near}, {@code far}. */
    private static CameraConfig camera(@Nullable com.google.gson.JsonObject o) {
        CameraPose rest = new CameraPose();
        // Clip distances default to 0.05 and 200 when the file omits them.
        float near = 0.05F;
        float far = 200.0F;
        if (o != null) {
            vec(o.get("position"), rest.position);
            vec(o.get("target"), rest.target);
            rest.fov = net.minecraft.util.GsonHelper.getAsFloat(o, "fov", rest.fov);
            near = net.minecraft.util.GsonHelper.getAsFloat(o, "near", near);
            far = net.minecraft.util.GsonHelper.getAsFloat(o, "far", far);
        }
        // This reader never sets an idle motion or intro moves; it only fills the rest pose and
        // clip distances.
        return new CameraConfig(rest, null, List.of(), near, far);
    }

    private static void vec(@Nullable com.google.gson.JsonElement el, org.joml.Vector3f into) {
        // A missing, non-array or short value leaves the vector as it was, and a fourth element
        // onward is ignored. A non-numeric element throws from getAsFloat.
        if (el == null || !el.isJsonArray() || el.getAsJsonArray().size() < 3) return;
        var a = el.getAsJsonArray();
        into.set(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
    }
}
