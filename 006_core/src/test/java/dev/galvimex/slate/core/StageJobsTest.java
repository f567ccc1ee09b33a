/*
 * Drives a Stage after Game.get() sets up the game. The first test adds a build node read from a
 * freshly written .nbt file and two pickable boxes, renders until the build shows, then works
 * hover, click and Tab through the stage's input methods. The second test checks that the stage's
 * fade multiplies a node's own alpha while that node draws.
 */
package dev.galvimex.slate.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.galvimex.slate.core.stage.Stage;
import dev.galvimex.slate.core.stage.StageLevel;
import dev.galvimex.slate.core.stage.StageRenderContext;
import dev.galvimex.slate.core.stage.anim.CameraPose;
import dev.galvimex.slate.core.stage.builds.BuildCamera;
import dev.galvimex.slate.core.stage.builds.BuildNode;
import dev.galvimex.slate.core.stage.builds.BuildSpec;
import dev.galvimex.slate.core.stage.node.HitNode;
import dev.galvimex.slate.core.stage.node.StageNode;
import dev.galvimex.slate.core.stage.scene.Scene;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** A stage scene: a build read from an .nbt file and a pickable node, drawn a few frames in the stand-in game. */
class StageJobsTest {
    @Test
    void stageShowsABuildAndMovesHoverAndFocusOverItsNodes() throws Exception {
        Game.get();
        BuildFilesTest.scenes = Files.createDirectories(BuildSpec.configDir());
        BuildFilesTest.write("tower.nbt");
        JsonObject json = new JsonObject();
        json.addProperty("file", "tower");
        Stage stage = new Stage();
        BuildNode build = stage.add(new BuildNode(new StageLevel(stage.lighting()), BuildSpec.parse(Slate.id("tower"), json),
                BuildCamera.of(new Scene.CameraConfig(new CameraPose(), null, List.of(), 0.05f, 200f))));
        // Node order sets Tab order: focusNext walks the stage's nodes in list order and keeps the
        // pickable ones.
        HitNode a = stage.add(new HitNode().box(2, 2, 2));
        HitNode b = stage.add(new HitNode().box(1, 1, 1));
        // Moving b 30 blocks along x keeps it away from the ray through the middle, so the pointer
        // meets only a.
        b.at(30, 0, 0);
        GuiGraphics g = new GuiGraphics(Minecraft.getInstance());
        // The build only shows after some frames, so this renders up to 40 frames 25 ms apart and
        // stops as soon as it shows. The pointer (100, 60) is the centre of the 200 by 120
        // rectangle, which is device point (0, 0).
        for (int frame = 0; frame < 40 && !build.showing(); frame++) {
            stage.render(g, 0, 0, 200, 120, 100, 60, 0f);
            Thread.sleep(25);
        }
        assertTrue(build.showing());
        assertFalse(build.failed());
        // The pointer at the middle is over the box the camera looks at; a press focuses it, Tab the next one.
        assertEquals(a, stage.hovered());
        assertTrue(stage.mouseClicked(100, 60, GLFW.GLFW_MOUSE_BUTTON_LEFT));
        assertEquals(a, stage.focused());
        // Tab with no Shift calls focusNext(1), which moves to the pickable node after a, here b.
        assertTrue(stage.keyPressed(GLFW.GLFW_KEY_TAB, 0, 0));
        assertEquals(b, stage.focused());
        // The pointer (500, 500) lies outside the rectangle, so render clears the hovered node.
        stage.render(g, 0, 0, 200, 120, 500, 500, 0f);
        assertNull(stage.hovered());
    }

    @Test
    void aFadedStageDrawsEachNodeFadedWithIt() {
        Game.get();
        Stage stage = new Stage();
        // A one-element array lets the anonymous node report the alpha it saw while drawing.
        float[] drawn = {-1f};
        stage.add(new StageNode() {
            @Override protected void draw(StageRenderContext ctx) { drawn[0] = alpha(); }
        }).alpha(0.8f);
        // While the node draws, drawNode sets its alpha to 0.8 × 0.5 = 0.4 and then puts 0.8 back
        // afterwards.
        stage.alpha(0.5f).render(new GuiGraphics(Minecraft.getInstance()), 0, 0, 200, 120, 500, 500, 0f);
        assertEquals(0.4f, drawn[0], 1e-6f);
    }
}
