package dev.galvimex.slate.menu.client.map3d;

import dev.galvimex.slate.core.widget.SlateSegmented;
import dev.galvimex.slate.menu.SlateMenu;
import dev.galvimex.slate.menu.client.map3d.land.LandSource;
import dev.galvimex.slate.menu.client.map3d.land.LandStore;
import dev.galvimex.slate.menu.client.map3d.land.SampleLand;
import dev.galvimex.slate.menu.client.map3d.model.LandCamera;
import dev.galvimex.slate.menu.client.map3d.model.LandPick;
import dev.galvimex.slate.menu.client.map3d.model.LandRenderer;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * The 3D world map: the land of a {@link MapLink} seen from an orbiting camera, with the 2D/3D
 * switch back to the map mod's flat map. Dragging moves the land, dragging with the right button
 * swings the camera round, the wheel zooms, and a right click without a drag adds a waypoint where
 * the ground is when the map mod takes one.
 */
public final class Map3dScreen extends Screen {

    /** The haze starts this many times the camera's distance out, and is full at twice that. */
    private static final float HAZE = 2.2f;

    private final MapLink link;
    private final String slot;
    private final String dimension;
    private final LandCamera camera = new LandCamera();

    @Nullable
    private LandStore store;
    @Nullable
    private LandSource source;
    @Nullable
    private LandRenderer renderer;
    /** The store is the 3D minimap's, lent; it goes back on close instead of being closed. */
    private boolean lent;

    /** The pose asked for before the land was opened, applied once it is. */
    @Nullable
    private String pendingPose;
    private double homeX;
    private double homeZ;

    /** Set once drawing the land has failed; it is not tried again while the screen is open. */
    private boolean landFailed;
    private long lastFrameNs;
    private double pressX;
    private double pressY;
    private boolean dragged;

    public Map3dScreen(MapLink link) {
        super(Component.translatable("slate_map3d.title"));
        this.link = link;
        this.slot = link.slot();
        this.dimension = link.dimension();
    }

    /** The menu slot of the map screen this one stands in for. */
    public String slot() {
        return slot;
    }

    /** The camera, for what the map shows. */
    LandCamera camera() {
        return camera;
    }

    /** The land being shown; null until the screen has opened. */
    @Nullable
    LandStore store() {
        return store;
    }

    /**
     * Puts the camera in a named pose about where the map opened: {@code far}, {@code top},
     * {@code near}, {@code coast}, {@code peaks} or {@code claim}. Unknown names change nothing.
     */
    public Map3dScreen pose(String name) {
        // A pose asked for before the land opens is held; only the latest request is kept.
        if (store == null) {
            pendingPose = name;
            return this;
        }
        switch (name) {
            // Each pose is set around home, which open() places at the player or the sample
            // village.
            case "far" -> camera.place(homeX, homeZ, 2400, 20, 50);
            case "top" -> camera.place(homeX, homeZ, 700, 0, LandCamera.MAX_PITCH);
            case "near" -> camera.place(homeX, homeZ, 90, 35, 30);
            case "coast" -> camera.place(homeX - 600, homeZ + 300, 350, 140, 28);
            case "peaks" -> camera.place(homeX + 700, homeZ - 500, 420, 210, 24);
            case "claim" -> camera.place(homeX, homeZ, 160, 0, 55);
            default -> {
                return this;
            }
        }
        return this;
    }

    @Override
    protected void init() {
        // init() also runs on every resize; the land stays open and is opened only once per
        // screen.
        if (store == null) open();
        SlateSegmented<Boolean> view = Map3d.viewSwitch(true, on -> {
            if (!on) Map3d.toFlat(link);
        });
        view.setX(width - view.getWidth() - 8);
        view.setY(8);
        addRenderableWidget(view);
    }

    /** Opens the land: the 3D minimap's when it has the same one, a fresh store otherwise. */
    private void open() {
        // A borrowed store is returned on close instead of being closed.
        LandStore borrowed = Minimap3d.lend(slot, dimension);
        if (borrowed != null) {
            store = borrowed;
            lent = true;
        } else {
            source = link.source();
            store = new LandStore(source, dimension);
        }
        renderer = new LandRenderer(store, link.areas());
        Minecraft mc = Minecraft.getInstance();
        // The player counts as the centre only for live links in the dimension being shown.
        boolean here = !(link instanceof SampleLink) && mc.player != null && mc.level != null
                && mc.level.dimension().location().toString().equals(dimension);
        homeX = here ? mc.player.getX() : SampleLand.VILLAGE_X;
        homeZ = here ? mc.player.getZ() : SampleLand.VILLAGE_Z;
        camera.place(homeX, homeZ, 220, here ? mc.player.getYRot() + 180 : 0, 48);
        // pendingPose is cleared first, so pose() applies the pose now that the store is set
        // instead of holding it again.
        if (pendingPose != null) {
            String name = pendingPose;
            pendingPose = null;
            pose(name);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xFF1C1E21);
        LandStore store = this.store;
        if (store != null && renderer != null) {
            long now = System.nanoTime();
            // The first frame counts as 16 ms. Gaps are capped at 250 ms, so a stall moves the
            // camera at most a quarter second's worth.
            float delta = lastFrameNs == 0 ? 16f : Math.min(250f, (now - lastFrameNs) / 1_000_000f);
            lastFrameNs = now;
            store.tick(camera.focusX(), camera.focusZ(), now / 1_000_000L);
            try {
                // A failing source costs only this frame's update; the land already known is still
                // drawn.
                store.source().frame(store, dimension);
            } catch (RuntimeException e) {
                SlateMenu.LOGGER.debug("[Slate Menu] 3D map: {}", e.toString());
            }
            // At a distance of 220 the haze runs from 484 to 968 blocks out.
            float hazeEnd = (float) (camera.distance() * HAZE * 2);
            // A zero height would divide by zero, so the aspect falls back to 1.
            camera.update(delta, 1f, height == 0 ? 1f : (float) width / height, store, hazeEnd);
            if (store.anything()) {
                // The camera is bounded only once some land is known.
                camera.bounds(store.minBlockX(), store.minBlockZ(), store.maxBlockX(), store.maxBlockZ());
            }
            renderer.detail(Minecraft.getInstance().getWindow().getHeight());
            if (!landFailed) {
                try {
                    // The grid switch is read every frame, so toggling it shows at once.
                    renderer.render(camera, hazeEnd / 2, hazeEnd, 0xFF1C1E21,
                            Map3dSwitch.config().grid ? 1f : 0f, 0x000000, 0f, 1f, 1f);
                } catch (LinkageError | RuntimeException e) {
                    // Without the graphics library the land cannot be drawn; the map still reads it and picks on it.
                    landFailed = true;
                    SlateMenu.LOGGER.warn("[Slate Menu] 3D map: the land cannot be drawn here: {}", e.toString());
                }
            }
            if (!store.anything()) {
                g.drawCenteredString(font, Component.translatable("slate_map3d.loading"),
                        width / 2, height / 2, 0xFFB0B0B0);
            }
        }
        // The text is drawn over the land, and the widgets go over everything through
        // super.render.
        g.drawString(font, title, 8, 12, 0xFFFFFFFF);
        g.drawString(font, String.format(Locale.ROOT, "%d, %d", Math.round(camera.focusX()),
                Math.round(camera.focusZ())), 8, height - 14, 0xFFB0B0B0);
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The land is the background.
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        pressX = x;
        pressY = y;
        dragged = false;
        // The press point is recorded for every click, and the screen claims every click,
        // including those a widget took.
        return super.mouseClicked(x, y, button) || true;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (super.mouseDragged(x, y, button, dx, dy)) return true;
        // More than 3 pixels of movement (x plus y) from the press marks a drag for the rest of
        // the press, which stops a right click from adding a waypoint.
        dragged |= Math.abs(x - pressX) + Math.abs(y - pressY) > 3;
        if (button == 1) {
            camera.orbit((float) dx * 0.4f, (float) -dy * 0.3f);
        } else {
            // One screen height is about the camera's distance of land.
            double per = camera.distance() / Math.max(1, height);
            double h = Math.toRadians(camera.heading());
            // The screen movement is turned by the camera's heading, so the land follows the
            // pointer whatever way the camera faces.
            camera.drag((-dx * Math.cos(h) + dy * Math.sin(h)) * per,
                    (-dx * Math.sin(h) - dy * Math.cos(h)) * per);
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (button == 1 && !dragged && store != null && link.canAddWaypoint()) {
            Vector3d at = ground(x, y);
            if (at != null) {
                // The waypoint is set one block above the ground found. The int casts truncate
                // toward zero, so -3.5 becomes -3.
                link.addWaypoint(this, dimension, (int) at.x, (int) at.y + 1, (int) at.z);
                return true;
            }
        }
        return super.mouseReleased(x, y, button);
    }

    /** The top of the land under a point of the screen, or null where no known land is. */
    @Nullable
    Vector3d ground(double x, double y) {
        if (store == null || width == 0 || height == 0) return null;
        Vector3d from = new Vector3d(), dir = new Vector3d(), out = new Vector3d();
        // The screen point is passed as a share of the screen, from 0 to 1 on each axis.
        camera.ray(x / width, y / height, from, dir);
        return LandPick.ground(store, from, dir, camera.far(), out) ? out : null;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        Vector3d at = new Vector3d();
        // Zooming is centred on the land under the pointer when there is land there, otherwise on
        // the camera's focus. One notch up scales by 0.85 and one down by about 1.18.
        boolean onLand = width > 0 && height > 0 && camera.onPlane(x / width, y / height, at);
        camera.zoom(Math.pow(0.85, scrollY), onLand ? at.x : camera.focusX(), onLand ? at.z : camera.focusZ());
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // The map key closes this screen as well as opening it.
        if (link.mapKey(key, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // The world keeps running while the map is open.
        return false;
    }

    @Override
    public void removed() {
        // The renderer is closed before the store goes. A lent store is returned, while one of its
        // own is closed along with its source.
        if (renderer != null) renderer.close();
        renderer = null;
        LandStore held = store;
        store = null;
        if (held == null) return;
        if (lent) {
            Minimap3d.giveBack(held);
        } else {
            held.close();
            try {
                // A failure to close the source is only logged at debug level.
                if (source != null) source.close();
            } catch (Exception e) {
                SlateMenu.LOGGER.debug("[Slate Menu] 3D map: closing the land's source: {}", e.toString());
            }
        }
    }
}
