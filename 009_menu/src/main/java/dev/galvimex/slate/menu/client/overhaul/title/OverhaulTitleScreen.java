package dev.galvimex.slate.menu.client.overhaul.title;

import dev.galvimex.slate.core.layout.LayoutAware;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.stage.Stage;
import dev.galvimex.slate.core.stage.anim.CameraPose;
import dev.galvimex.slate.core.stage.scene.Scene;
import dev.galvimex.slate.core.stage.scene.SceneLoader;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.menu.SlateMenu;
import dev.galvimex.slate.menu.client.overhaul.title.set.TitleScene;
import dev.galvimex.slate.menu.client.overhaul.title.set.TitleSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The overhaul title screen: the configured title scene on a {@link Stage} behind the whole
 * screen, and the main menu's buttons in a column on the left. Options is reported as the layout
 * part {@code slate_menu.overhaul.options#0}.
 */
public final class OverhaulTitleScreen extends Screen implements LayoutAware {

	private static final int BUTTON_W = 150;
	private static final int BUTTON_GAP = 24;

	/** A stage dressed with a scene: the scene, and its set (null for the scene that has none). */
	public record Dressed(TitleScene scene, @Nullable TitleSet set) {}

	@Nullable
	private Stage stage;
	@Nullable
	private TitleScene shown;
	@Nullable
	private SlateButton options;

	public OverhaulTitleScreen() {
		super(Component.translatable("narrator.screen.title"));
	}

	/**
	 * Dresses the stage with the scene: the camera at the scene file's rest, then the scene's set
	 * built against it. A scene whose file cannot be read leaves the stage with its own camera and
	 * no set.
	 */
	public static Dressed dress(Stage stage, TitleScene which) {
		Scene scene = load(which);
		// Without a file, the stage keeps its own camera and no set is built, even for a scene
		// that has one.
		if (scene == null) return new Dressed(which, null);
		Scene.CameraConfig camera = scene.camera();
		CameraPose rest = camera.rest();
		// The camera is placed before the set is built, because the set is built against it.
		stage.camera().at(rest.position.x, rest.position.y, rest.position.z)
				.lookAt(rest.target.x, rest.target.y, rest.target.z)
				.fov(rest.fov)
				.clip(camera.near(), camera.far());
		// The scene file may give no idle motion; the camera's own idle is then left as it is.
		if (camera.idle() != null) stage.camera().idle(camera.idle());
		stage.camera().timeline().play(camera.intro());
		TitleSet set = which.create();
		// The same scene is always cast the same way.
		if (set != null) set.build(stage, scene, which.id().hashCode());
		return new Dressed(which, set);
	}

	/** The point the scene is framed on: where its camera looks at rest; a little above the origin without a file. */
	public static Vector3f middle(TitleScene which) {
		Scene scene = load(which);
		// The rest target is copied, so callers may change the result.
		return scene != null ? new Vector3f(scene.camera().rest().target) : new Vector3f(0f, 1f, 0f);
	}

	@Nullable
	private static Scene load(TitleScene which) {
		try {
			return SceneLoader.load(which.sceneId());
		} catch (RuntimeException e) {
			SlateMenu.LOGGER.warn("[Slate Menu] the title scene {} could not be read: {}", which.id(), e.toString());
			return null;
		}
	}

	/** A fetched build of a scene has arrived: when that scene is the one shown, it is dressed again with it. */
	public void buildArrived(TitleScene scene) {
		// A build for any other scene is ignored. The old stage is closed before the new one is
		// made, so it is released first.
		if (scene == shown) {
			closeStage();
			build();
		}
	}

	/** The scene shown now; null before the screen first opened. */
	@Nullable
	public TitleScene shown() {
		return shown;
	}

	@Override
	protected void init() {
		// init runs again on every resize. The stage is built only when there is none, so resizing
		// does not restart the scene.
		if (stage == null) build();
		int x = Math.max(12, width / 12);
		// Four buttons 24 apart, placed around the middle. A height of 240 gives rows at 76, 100,
		// 124 and 148.
		int y = height / 2 - BUTTON_GAP * 2 + 4;
		addRenderableWidget(new SlateButton(x, y, BUTTON_W, Component.translatable("menu.singleplayer"),
				() -> minecraft.setScreen(new SelectWorldScreen(this))).variant(SlateButton.Variant.PRIMARY));
		addRenderableWidget(new SlateButton(x, y + BUTTON_GAP, BUTTON_W, Component.translatable("menu.multiplayer"),
				() -> minecraft.setScreen(new JoinMultiplayerScreen(this))));
		// Kept so layoutParts can report where Options stands.
		options = addRenderableWidget(new SlateButton(x, y + BUTTON_GAP * 2, BUTTON_W, Component.translatable("menu.options"),
				() -> minecraft.setScreen(new OptionsScreen(this))));
		addRenderableWidget(new SlateButton(x, y + BUTTON_GAP * 3, BUTTON_W, Component.translatable("menu.quit"),
				() -> minecraft.stop()));
	}

	private void build() {
		// The scene is read from the config each time a stage is built.
		shown = TitleScene.of(SlateMenu.config().titleScene);
		stage = new Stage();
		dress(stage, shown);
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		// The stage covers the whole screen and is drawn first, so the buttons lie on top.
		if (stage != null) stage.render(g, 0, 0, width, height, mouseX, mouseY, partialTick);
		super.render(g, mouseX, mouseY, partialTick);
	}

	@Override
	public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		// The stage is the background.
	}

	@Override
	public boolean shouldCloseOnEsc() {
		// Escape does not leave the title screen.
		return false;
	}

	@Override
	public List<Part> layoutParts() {
		List<Part> parts = new ArrayList<>();
		// Before the first init there is no Options button, and the list is empty.
		if (options != null) {
			parts.add(new Part("slate_menu.overhaul.options#0", options.getMessage(),
					Rect.of(options.getX(), options.getY(), options.getWidth(), options.getHeight())));
		}
		return parts;
	}

	@Override
	public void removed() {
		// Leaving the screen closes the stage. The null left behind makes the next init build it
		// afresh.
		closeStage();
	}

	private void closeStage() {
		if (stage != null) stage.close();
		stage = null;
	}
}
