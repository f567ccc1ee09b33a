package dev.galvimex.slate.hud.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.galvimex.slate.core.client.render.SlateRenderEvents;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.hud.HudConfig;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

/**
 * Draws the small health bar that floats over living things - a mob you hit, one under the
 * crosshair, or the kinds the config asks for.
 * <ul>
 *   <li><b>Faded in and out.</b> Each bar eases up from nothing and settles to a clear,
 *       readable bar, and eases away again when it is no longer wanted.</li>
 *   <li><b>Readable at range.</b> Up to {@link #NEAR} blocks a bar keeps its size in the world;
 *       beyond that it grows with distance, so it keeps its size on the screen.</li>
 *   <li><b>Only where it matters.</b> Bars are skipped for {@code hurtOnly} entities at full
 *       health, and out beyond {@code healthBarsRange}.</li>
 *   <li><b>One layer of geometry.</b> All of it goes in a single buffer (see {@link WorldCanvas}).</li>
 * </ul>
 *
 * <p>Whatever is under the crosshair gets a bar, kept for a short time after the crosshair
 * leaves. Aiming is judged by {@link ProjectileUtil#getEntityHitResult}, clipped to the nearest
 * wall, so a thing behind cover is not "aimed at".
 */
public final class WorldBars {

	/** Up to this many blocks away a bar keeps its world size; further out it grows with distance. */
	private static final float NEAR = 12f;
	/** Blocks per bar pixel, up to {@link #NEAR}. */
	private static final float PIXEL = 0.025f;
	/** How far above a living thing's head the bar floats. */
	private static final float OVER = 0.5f;
	/** Extra rise above {@link #OVER} when the thing has a nametag over it - so the bar and a
	 *  name stand one above the other instead of drawing through each other. */
	private static final float OVER_NAME = 0.3f;
	/** How many ticks a hit by the player keeps an entity wanted. */
	private static final int STRUCK = 100;
	/** How many ticks an entity is held after the crosshair leaves it. */
	private static final int AIM_KEPT = 30;
	/** How long, in nanoseconds, the trailing echo rests after a hit lands before settling to
	 *  the health it chases. */
	private static final long HOLD_NS = 420_000_000L;

	/** What the bars show. */
	private enum Show { HOSTILE, ALL, AIMED }

	/** One bar's running state. */
	private static final class Bar {
		/** The entity this bar is over. */
		LivingEntity entity;
		/** Whether a bar currently wants to be on screen this frame. */
		boolean wanted;
		/** The last tick {@link #tick} noticed this entity close enough to matter. */
		long seen;
		/** Ticks of grace left after the crosshair leaves this entity. */
		int aimed;

		/**
		 * Eases from 0 to 1 and back; the frame loop draws nothing while it sits at or below 0.01,
		 * and the tick closes an unwanted bar at that same level.
		 */
		final Glide alpha = new Glide();
		/**
		 * The health the bar shows, eased toward the entity's current health each frame.
		 */
		final Glide health = new Glide();
		/**
		 * The trailing echo of lost health: never below the shown health, and it rests for HOLD_NS
		 * after a hit before it chases.
		 */
		final Glide trail = new Glide();
		/**
		 * Health seen last frame; a drop of more than 0.01 below it counts as a hit and restarts
		 * the echo's hold.
		 */
		float lastHealth;
		/** Until this time the echo holds where it is. */
		long holdUntil;

		/** Per-frame scratch. */
		float x, y, z;

		/** Per-frame scratch: how far from the camera, for the size correction. */
		float distance;

		/** Per-frame scratch: this frame's health values and opacity. */
		float shown, was, most, extra, fade;

		/** Points the bar at a new body and sets it with no animation. */
		void meet(LivingEntity entity) {
			this.entity = entity;
			this.wanted = false;
			this.aimed = 0;
			// Clamped at zero so a negative health never makes the bar run backwards.
			this.lastHealth = Math.max(0f, entity.getHealth());
			this.alpha.snap(0f);
			this.health.snap(lastHealth);
			this.trail.snap(lastHealth);
			this.holdUntil = 0;
		}
	}

	/** Open bars, compacted every tick. */
	private static final ArrayList<Bar> BARS = new ArrayList<>();

	/** Open bars by {@link Entity#getId id}, in a primitive map rather than a boxing
	 *  {@code HashMap<Integer, _>} on the game thread. */
	private static final Int2ObjectOpenHashMap<Bar> BY_ID = new Int2ObjectOpenHashMap<>();

	/** Closed bars kept for reuse, so a crowd of mobs coming and going allocates nothing. */
	private static final ArrayDeque<Bar> SPARE = new ArrayDeque<>();

	/** Distance-and-index keys, sorted nearest first. Packed so one primitive sort does it. */
	private static long[] order = new long[64];

	/** The level the bars belong to; a new one clears the bars. */
	@Nullable
	private static ClientLevel seenLevel;

	/** Ticks counted so far, used to age a bar out when nothing wants it any more. */
	private static long ticks;

	/**
	 * Starts at -1 so the first tick always reads the config.
	 */
	private static int seenRevision = -1;
	private static Show show = Show.HOSTILE;
	private static boolean hurtOnly = true;
	private static int range = 32;
	private static float size = 1f;

	private WorldBars() {}

	/** Reads the world - which is allowed here, a tick is ordinary game code - and keeps the set
	 *  of bars true. Everything that needs the renderer is left for {@link #render}. */
	static void tick(Minecraft mc) {
		ClientLevel level = mc.level;
		if (level != seenLevel) {
			seenLevel = level;
			forgetAll();
		}
		// Every bar is closed, not merely hidden, so turning the part back on starts from a clean
		// set.
		if (level == null || mc.player == null || !HudClient.draws(Part.HEALTH_BARS)) {
			if (!BARS.isEmpty()) forgetAll();
			return;
		}
		Entity camera = mc.getCameraEntity();
		if (camera == null) return;

		settings();
		ticks++;

		LivingEntity aim = aim(level, camera);
		// Squared so it can be compared with distanceToSqr without a square root; at the default
		// range of 32 this is 1024.
		double reach = (double) range * range;

		for (Entity e : level.entitiesForRendering()) {
			if (!(e instanceof LivingEntity living) || !candidate(mc, living, camera)
					|| living.distanceToSqr(camera) > reach) continue;

			Bar bar = BY_ID.get(living.getId());
			// Ids can be handed to a new entity once the old one is gone, so a bar keyed by id is
			// reset instead of carrying the old entity's health over.
			if (bar != null && bar.entity != living) bar.meet(living); // id reused by another entity

			// Under the crosshair resets the grace to AIM_KEPT; otherwise it counts down by one a
			// tick and never goes below zero.
			int aimed = living == aim ? AIM_KEPT : bar != null ? Math.max(0, bar.aimed - 1) : 0;
			boolean wanted = wanted(living, aimed > 0);
			if (bar == null) {
				// New bars are only opened for wanted entities; an unwanted one with a bar still
				// gets updated so it can fade out.
				if (!wanted) continue;
				bar = open(living);
			}
			bar.aimed = aimed;
			bar.wanted = wanted;
			bar.seen = ticks;
		}

		// A vanished entity is retired at once; one no longer seen or wanted fades out first.
		for (int i = BARS.size() - 1; i >= 0; i--) {
			Bar bar = BARS.get(i);
			if (bar.entity.isRemoved()) {
				close(i);
			} else {
				// Not visited by the loop above this tick (out of range or no longer a candidate),
				// so it starts to fade.
				if (bar.seen != ticks) bar.wanted = false;
				// Closed only once the fade has nearly reached zero, so it never vanishes
				// mid-fade.
				if (!bar.wanted && bar.alpha.value <= 0.01f) close(i);
			}
		}
	}

	private static void settings() {
		if (seenRevision == HudConfig.revision()) return;
		seenRevision = HudConfig.revision();
		HudConfig cfg = HudConfig.get();
		// A null or unknown value falls back to HOSTILE.
		show = switch (cfg.healthBarsShow == null ? "" : cfg.healthBarsShow.toLowerCase(Locale.ROOT)) {
			case "all" -> Show.ALL;
			case "aimed" -> Show.AIMED;
			default -> Show.HOSTILE;
		};
		hurtOnly = cfg.healthBarsHurt;
		range = Mth.clamp(cfg.healthBarsRange, 8, 64);
		// Config percent 50 to 200 becomes a scale of 0.5 to 2.
		size = Mth.clamp(cfg.healthBarsSize, 50, 200) / 100f;
	}

	/** Whether this entity is worth asking {@link #wanted} about at all. */
	private static boolean candidate(Minecraft mc, LivingEntity living, Entity camera) {
		return living != camera && living != mc.player
				&& mc.player.getVehicle() != living      // not the mount you are riding
				&& !(living instanceof ArmorStand)
				&& !living.isSpectator() && !living.isInvisibleTo(mc.player);
	}

	/** Whether an entity should have a bar right now: hit recently, under the crosshair, or one
	 *  of the kinds the config asks for. */
	private static boolean wanted(LivingEntity living, boolean aimed) {
		if (living.isDeadOrDying()) return false;
		// Aimed at or recently hit by the player: always shown, whatever the filters say.
		if (aimed || Combat.byPlayer(living.getId(), STRUCK)) return true;
		if (hurtOnly && living.getHealth() >= living.getMaxHealth()) return false;
		return switch (show) {
			case ALL -> true;
			case AIMED -> false;
			case HOSTILE -> living instanceof Enemy;
		};
	}

	/** What the crosshair is on, or null for sky or open ground. Judged by the entity's real
	 *  shape, the way a projectile would be, and clipped to the nearest wall. */
	@Nullable
	private static LivingEntity aim(ClientLevel level, Entity camera) {
		Vec3 eye = camera.getEyePosition(1f);
		Vec3 look = camera.getViewVector(1f).scale(range);
		Vec3 end = eye.add(look);

		HitResult wall = level.clip(new ClipContext(eye, end,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, camera));
		if (wall.getType() != HitResult.Type.MISS) end = wall.getLocation();

		// The search box spans the whole look ray, padded by a block, so entities beside the ray's
		// path are still tested by their own shape.
		AABB box = camera.getBoundingBox().expandTowards(look).inflate(1.0);
		EntityHitResult hit = ProjectileUtil.getEntityHitResult(camera, eye, end, box,
				e -> e instanceof LivingEntity && !e.isSpectator() && e.isPickable(), eye.distanceToSqr(end));
		return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
	}

	private static Bar open(LivingEntity living) {
		Bar bar = SPARE.isEmpty() ? new Bar() : SPARE.pop();
		bar.meet(living);
		BARS.add(bar);
		BY_ID.put(living.getId(), bar);
		return bar;
	}

	/** Takes a bar off the books and into the spare pile, by swap-remove so the list never has a hole. */
	private static void close(int index) {
		Bar bar = BARS.get(index);
		int last = BARS.size() - 1;
		BARS.set(index, BARS.get(last));
		BARS.remove(last);
		// Removed from the map only if it still points at this bar; after an id is reused it may
		// already belong to another one.
		if (BY_ID.get(bar.entity.getId()) == bar) BY_ID.remove(bar.entity.getId());
		// Dropped so a spare bar holds no reference to the entity.
		bar.entity = null;
		SPARE.push(bar);
	}

	private static void forgetAll() {
		// Counting down so each swap-remove lands on something already visited.
		for (int i = BARS.size() - 1; i >= 0; i--) close(i);
	}

	/** Draws them, from the view and camera the world render context hands over. */
	static void render(SlateRenderEvents.WorldRenderContext context) {
		if (BARS.isEmpty()) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.options.hideGui || mc.level == null || !HudClient.draws(Part.HEALTH_BARS)) return;

		try {
			frame(mc, context);
		} catch (RuntimeException e) {
			HudClient.fail("the health bars over living things", e);
		}
	}

	/**
	 * The alpha and health glides step here rather than in tick, on the nanosecond clock, so they
	 * move smoothly between ticks.
	 */
	private static void frame(Minecraft mc, SlateRenderEvents.WorldRenderContext context) {
		Theme theme = HudClient.theme();
		HudInks inks = HudInks.of(theme);
		float motion = theme.motion();
		long now = System.nanoTime();

		Camera camera = context.camera();
		Vec3 cam = camera.getPosition();
		Vector3f look = camera.getLookVector();
		float partial = context.partialTick();

		int n = 0;
		for (int i = 0; i < BARS.size(); i++) {
			Bar bar = BARS.get(i);
			LivingEntity e = bar.entity;

			// Fades run on the clock.
			bar.alpha.to(bar.wanted ? 1f : 0f);
			bar.fade = bar.alpha.step(now, 90f, motion);

			// A hit lands: pull the echo up to where the bar was, then rest before it chases.
			float health = Math.max(0f, e.getHealth());
			if (health < bar.lastHealth - 0.01f) {
				// The echo starts from whichever is higher, the echo or the shown bar, so a second
				// hit mid-slide does not drop it.
				bar.trail.snap(Math.max(bar.trail.value, bar.health.value));
				bar.holdUntil = now + HOLD_NS;
			}
			bar.lastHealth = health;
			bar.health.to(health);
			bar.shown = bar.health.step(now, 55f, motion);
			// With motion off, no echo is drawn: it sits on the shown health.
			if (motion <= 0f) bar.trail.snap(bar.shown);
			else if (now >= bar.holdUntil) bar.trail.to(health);
			bar.was = bar.trail.step(now, 190f, motion);
			// The echo marks lost health, so it is never allowed below the shown bar.
			if (bar.was < bar.shown) { bar.trail.snap(bar.shown); bar.was = bar.shown; }

			// Health state above is still updated for a faded bar so it is current if it fades
			// back in.
			if (bar.fade <= 0.01f) continue;

			// Over the name when there is one, so the two read as a pair: the thing's head, then
			// its name a touch above that, then its health a touch above that again.
			float named = e.shouldShowName() || e instanceof Player ? OVER_NAME : 0f;
			bar.x = (float) (Mth.lerp(partial, e.xOld, e.getX()) - cam.x);
			bar.y = (float) (Mth.lerp(partial, e.yOld, e.getY()) + e.getBbHeight() + OVER + named - cam.y);
			bar.z = (float) (Mth.lerp(partial, e.zOld, e.getZ()) - cam.z);

			// Behind the camera there is nothing to draw.
			if (bar.x * look.x() + bar.y * look.y() + bar.z * look.z() <= 0.05f) continue;

			bar.distance = (float) Math.sqrt(bar.x * bar.x + bar.y * bar.y + bar.z * bar.z);
			bar.most = Math.max(1f, e.getMaxHealth());
			bar.extra = Math.max(0f, e.getAbsorptionAmount());
			if (n == order.length) order = Arrays.copyOf(order, n * 2);
			// A non-negative float's bit pattern sorts the same as its value, so distance in the
			// high 32 bits and the list index in the low bits sort by distance with a single long
			// sort; the index comes back by casting to int.
			order[n++] = ((long) Float.floatToIntBits(bar.distance)) << 32 | i;
		}
		if (n == 0) return;
		// Drawn back to front so nearer translucent bars blend over further ones.
		Arrays.sort(order, 0, n); // ascending: nearest first, so the loop below draws furthest first

		// The view is this frame's data. Install it, do the work, and put back what we found.
		mc.getMainRenderTarget().bindWrite(false);
		Matrix4fStack view = RenderSystem.getModelViewStack();
		view.pushMatrix();
		view.set(context.modelView());
		RenderSystem.applyModelViewMatrix();
		RenderSystem.setShader(GameRenderer::getPositionColorShader);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.enableDepthTest();
		// Depth is tested so walls hide bars, but not written, so overlapping translucent bars do
		// not cut each other out.
		RenderSystem.depthMask(false);
		// Culling is off so the billboard's winding never hides it.
		RenderSystem.disableCull();

		try {
			BufferBuilder out = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
			WorldCanvas canvas = WorldCanvas.INSTANCE;
			canvas.out = out;

			Vector3f left = camera.getLeftVector();
			Vector3f up = camera.getUpVector();

			for (int j = n - 1; j >= 0; j--) { // furthest first
				Bar bar = BARS.get((int) order[j]);
				// At the default size and 24 blocks away this is 0.025 × 24 / 12 = 0.05 blocks per
				// pixel, double the near size, so the bar keeps its screen size.
				float pixel = PIXEL * size * Math.max(1f, bar.distance / NEAR);
				// Pixel (15, 5) of the widget is anchored at the bar's world point.
				canvas.place(bar.x, bar.y, bar.z, 15f, 5f,
						left, up, pixel);
				HudLook.worldBar(canvas, inks, 0, 0, bar.most, bar.shown, bar.was, bar.extra,
						bar.aimed == AIM_KEPT, bar.fade);
			}
			canvas.out = null;

			MeshData mesh = out.build();
			if (mesh != null) BufferUploader.drawWithShader(mesh);
		} finally {
			RenderSystem.enableCull();
			RenderSystem.depthMask(true);
			RenderSystem.disableBlend();
			// Restored in the finally block so a failure mid-draw never leaves the model-view
			// matrix or blend state changed for later rendering.
			view.popMatrix();
			RenderSystem.applyModelViewMatrix();
		}
	}
}
