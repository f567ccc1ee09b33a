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

    private Scene() {
    }
}
