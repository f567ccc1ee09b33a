package dev.galvimex.slate.menu.client.pause;

import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.LayoutAware;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.mixin.MouseHandlerAccessor;
import dev.galvimex.slate.core.screen.ScreenIds;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateModal;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.menu.SlateMenu;
import dev.galvimex.slate.menu.client.LastPlayed;
import dev.galvimex.slate.menu.client.overhaul.title.OverhaulTitleScreen;
import dev.galvimex.slate.menu.client.title.SlateTitleScreen;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.class_1132;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1496;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4069;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.jetbrains.annotations.Nullable;

/**
 * Walks the real escape menu back to the main menu for automated runs: leave, confirm, wait for
 * the main menu, and then, when asked, bring the pointer to Options and click it, logging whether
 * the click took.
 *
 * <p>It also registers states named {@code slate_menu:pause/ride_<id>} that put the player on a
 * mount, and one that gets them off again.
 */
public final class PauseHarness {

	/** What follows once the main menu is up. */
	private enum After {
		/** nothing follows the leaving; the run leaves the world and stops */
		NOTHING,
		/** the pointer goes to the Options button and one press is made */
		CLICK,
		/** the same, but a pointer already resting on Options is left where it is */
		CLICK_STILL
	}

	private enum Step { IDLE, MENU, ASKED, HELD, LEFT, AIMED, CLICKED, AGAIN }

	private static Step step = Step.IDLE;
	private static After after = After.NOTHING;
	/** when the current step started, for a screen to be trusted before it is walked on */
	private static long since;
	/** the escape menu the walk started on */
	private static @Nullable class_437 menu;
	/** the main menu the leaving ended at */
	private static @Nullable class_437 title;
	/** whether a press of our own is held and still to be let go */
	private static boolean down;
	/** where the pointer was put on Options */
	private static double restX = -1;
	private static double restY = -1;
	/** how many times the world has been left, for the picture names */
	private static int leaves;
	/** what the riding states summoned, removed by the next one */
	private static final List<class_1297> summoned = new ArrayList<>();

	/** Registers the harness's states and its per-frame hook. */
	public static void register() {
		//= Put someone on a mount.
		ride("horse", class_1299.field_6139, null);
		ride("camel", class_1299.field_40116, null);
		ride("pig", class_1299.field_6093, null);
		ride("strider", class_1299.field_23214, null);
		ride("boat", class_1299.field_6121, null);
		ride("minecart", class_1299.field_6096, null);
		// and with company: a second creature riding along on the same carrier
		ride("boat_pair", class_1299.field_6121, class_1299.field_6093);
		ride("camel_pair", class_1299.field_40116, class_1299.field_6093);

		//= Leave the world, with or without a click on Options afterwards.
		CoreActions.SCREEN_FACTORIES.put("slate_menu:pause/on_foot", parent -> {
			mount(null, null);
			return parent;
		});
		CoreActions.SCREEN_FACTORIES.put("slate_menu:pause/leave", parent -> leave(parent, After.NOTHING));
		CoreActions.SCREEN_FACTORIES.put("slate_menu:pause/leave_options", parent -> leave(parent, After.CLICK));
		CoreActions.SCREEN_FACTORIES.put("slate_menu:pause/leave_options_still", parent -> leave(parent, After.CLICK_STILL));
		CoreActions.SCREEN_FACTORIES.put("slate_menu:pause/continue", parent -> {
			class_310 mc = class_310.method_1551();
			// Resumes the last played world when there is one; the screen showing now is returned
			// either way.
			LastPlayed.quick().ifPresent(target -> LastPlayed.play(target, mc.field_1755));
			return mc.field_1755;
		});
		SlateEvents.SCREEN_RENDER_POST.register((screen, g, mouseX, mouseY, partialTick) -> frame(screen, g));
		SlateMenu.LOGGER.info("[Slate Menu] the escape menus' states are registered for the harness");
	}

	/** Registers the riding state for one creature. */
	private static void ride(String id, class_1299<?> carrier, @Nullable class_1299<?> companion) {
		CoreActions.SCREEN_FACTORIES.put("slate_menu:pause/ride_" + id, parent -> {
			mount(carrier, companion);
			return parent;
		});
	}

	/**
	 * Puts the player on a freshly summoned carrier, with a companion riding along when one is
	 * named, on the integrated server. A null carrier only gets the player off and clears what
	 * earlier states summoned. Does nothing without a local server and player.
	 */
	private static void mount(@Nullable class_1299<?> carrier, @Nullable class_1299<?> companion) {
		class_310 mc = class_310.method_1551();
		class_1132 server = mc.method_1576();
		if (server == null || mc.field_1724 == null) {
			return;
		}
		UUID id = mc.field_1724.method_5667();
		// Entity changes run on the server thread, with the player looked up again by UUID,
		// because the client player object cannot be changed there directly.
		server.execute(() -> {
			class_3222 player = server.method_3760().method_14602(id);
			if (player == null) {
				return;
			}
			// off whatever the player rode before
			player.method_5848();
			// one state mounts one thing (its own), rather than everything it has met
			for (class_1297 old : summoned) {
				old.method_31472();
			}
			summoned.clear();
			if (carrier == null) {
				return;
			}
			class_1297 under = summon(carrier, player);
			if (under == null) {
				return;
			}
			if (under instanceof class_1496 horse) {
				// tamed and saddled, so it can be ridden
				horse.method_6766(true);
				// Slot 400 is given a saddle item together with taming, which the mount needs to
				// accept a rider.
				horse.method_32318(400).method_32332(new class_1799(class_1802.field_8175));
			}
			player.method_5873(under, true);
			// the companion rides along on the same carrier
			class_1297 beside = companion == null ? null : summon(companion, player);
			if (beside != null) {
				beside.method_5873(under, true);
			}
		});
	}

	private static @Nullable class_1297 summon(class_1299<?> type, class_3222 at) {
		class_1297 entity = type.method_5883(at.method_51469());
		if (entity == null) {
			return null;
		}
		// Pitch is zeroed so the carrier stands level, facing the way the player faces.
		entity.method_5808(at.method_23317(), at.method_23318(), at.method_23321(), at.method_36454(), 0f);
		// keep a mob from wandering off
		if (entity instanceof class_1308 mob) {
			mob.method_5977(true);
		}
		at.method_51469().method_8649(entity);
		summoned.add(entity);
		return entity;
	}

	private static class_437 leave(@Nullable class_437 parent, After then) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1687 == null) {
			SlateMenu.LOGGER.warn("[Slate Menu] harness: there is no world to leave");
			return parent;
		}
		after = then;
		menu = null;
		title = null;
		go(Step.MENU);
		return new class_433(true);
	}

	private static void go(Step next) {
		step = next;
		since = class_156.method_658();
	}

	private static void fail(String why) {
		SlateMenu.LOGGER.warn("[Slate Menu] harness: {}; the run goes on without it", why);
		step = Step.IDLE;
	}

	private static void frame(class_437 screen, class_332 g) {
		if (step == Step.IDLE) {
			return;
		}
		class_310 mc = class_310.method_1551();
		long now = class_156.method_658();
		//= A press of ours is let go once its screen is gone or it has been held two seconds.
		if (down && (screen != menu || now - since > 2000)) {
			release();
			if (after == After.CLICK_STILL && restX >= 0) {
				point(restX, restY);
			}
		}
		switch (step) {
			case MENU -> {
				// let the escape menu settle before looking for its row
				if (now - since < 900) {
					return;
				}
				class_339 disconnect = find(screen.method_25396(), class_2561.method_43471(PauseActions.singleplayer() ? "menu.returnToMenu" : "menu.disconnect").getString());
				if (disconnect == null) {
					fail("the escape menu has no row that leaves");
					return;
				}
				menu = screen;
				go(Step.ASKED);
				double rowX = disconnect.method_46426() + disconnect.method_25368() / 2.0;
				double rowY = disconnect.method_46427() + disconnect.method_25364() / 2.0;
				// Down is set before the deferred press, so the release check above cannot fire
				// before the press has run.
				down = true;
				between(() -> {
					point(rowX, rowY);
					button(true);
					// Releases straight after pressing unless the frame hook has already let go in
					// the meantime.
					if (down) {
						release();
					}
				});
			}
			case ASKED -> {
				// give the confirmation time to open
				if (now - since < 700) {
					return;
				}
				if (Popups.top() instanceof SlateModal) {
					// confirm the leaving on the modal
					class_2561 question = PauseActions.leaveQuestion(PauseActions.singleplayer());
					go(Step.HELD);
					down = true;
					between(() -> {
						answer(mc, question);
						// The press is left held here; HELD waits for the frame hook to let it go,
						// once the menu screen is gone or two seconds have passed.
						button(true);
					});
				} else if (screen != menu) {
					// left without asking, and that is not a failure
					go(Step.LEFT);
				} else {
					fail("the escape menu neither asked nor left");
				}
			}
			case HELD -> {
				// wait for the held press to be let go
				if (!down) {
					go(Step.LEFT);
				}
			}
			case LEFT -> {
				if (!mainMenu(screen)) {
					return; // not on a main menu yet
				}
				// Resets the settle timer and counts a leave only once for each main menu screen
				// that turns up.
				if (title != screen) {
					title = screen;
					since = now;
					leaves++;
					SlateMenu.LOGGER.info("[Slate Menu] harness: the world is left, the main menu is up ({})", ScreenIds.of(screen));
				}
				if (after == After.NOTHING) {
					step = Step.IDLE;
					return;
				}
				// let the main menu settle
				if (now - since < 1500) {
					return;
				}
				Rect options = options(screen);
				if (options == null) {
					fail("nothing on this main menu opens the options");
					return;
				}
				// the pointer in GUI coordinates
				double px = mc.field_1729.method_1603() * mc.method_22683().method_4486() / mc.method_22683().method_4480();
				double py = mc.field_1729.method_1604() * mc.method_22683().method_4502() / mc.method_22683().method_4507();
				// CLICK_STILL leaves the pointer where it is when it already lies inside Options,
				// to see whether a click with no prior movement still takes.
				boolean rests = after == After.CLICK_STILL && options.contains(px, py);
				if (!rests) {
					// move the pointer onto Options ahead of the click
					restX = options.centerX();
					restY = options.centerY();
					point(restX, restY);
				}
				SlateMenu.LOGGER.info("[Slate Menu] harness: Options stands at {}, {} of the main menu; the pointer {}", options.centerX(), options.centerY(), rests ? "has rested there since the world was being saved" : "is brought to it");
				go(Step.AIMED);
			}
			case AIMED -> {
				// let the pointer rest on Options before the picture and the click
				if (now - since < 700) {
					return;
				}
				picture(mc, g);
				go(Step.CLICKED);
				between(PauseHarness::click);
			}
			case CLICKED -> {
				if (now - since < 900) {
					return;
				}
				// The click counts as taken when any screen other than the remembered main menu is
				// showing.
				boolean took = mc.field_1755 != title;
				SlateMenu.LOGGER.info("[Slate Menu] harness: one click on Options {}: the screen is {}", took ? "opened them" : "DID NOTHING", ScreenIds.of(mc.field_1755));
				if (took) {
					step = Step.IDLE;
					return;
				}
				// the first click did nothing; try once more
				go(Step.AGAIN);
				between(PauseHarness::click);
			}
			case AGAIN -> {
				if (now - since < 900) {
					return;
				}
				SlateMenu.LOGGER.info("[Slate Menu] harness: a second click on Options {}: the screen is {}", mc.field_1755 != title ? "opened them" : "did nothing either", ScreenIds.of(mc.field_1755));
				step = Step.IDLE;
			}
			default -> {
			}
		}
	}

	/** True for any of the main menus the leaving can end at. */
	private static boolean mainMenu(class_437 screen) {
		return screen instanceof class_442 || screen instanceof SlateTitleScreen || screen instanceof OverhaulTitleScreen;
	}

	/** Where Options stands on whatever main menu turned up: its layout part when it has one, else the button reading Options. */
	private static @Nullable Rect options(class_437 screen) {
		if (screen instanceof LayoutAware aware) {
			for (LayoutAware.Part part : aware.layoutParts()) {
				// The overhaul title screen reports Options as a layout part; that is preferred
				// over a text search, which would miss a button not labelled "Options".
				if ("slate_menu.overhaul.options#0".equals(part.key()) && part.rect() != null) {
					return part.rect();
				}
			}
		}
		class_339 button = find(screen.method_25396(), class_2561.method_43471("menu.options").getString());
		return button == null ? null : Rect.of(button.method_46426(), button.method_46427(), button.method_25368(), button.method_25364());
	}

	/** The visible widget whose own message is these words, searching nested containers too. */
	private static @Nullable class_339 find(List<? extends class_364> in, String words) {
		for (class_364 child : in) {
			// Hidden widgets are skipped so an invisible row with the same words is never pressed.
			if (child instanceof class_339 widget && widget.field_22764 && widget.method_25369().getString().equals(words)) {
				return widget;
			}
			if (child instanceof class_4069 container) {
				class_339 inside = find(container.method_25396(), words);
				if (inside != null) {
					return inside;
				}
			}
		}
		return null;
	}

	/** Points at where Confirm stands on the leaving modal, sized the way the modal is laid out. */
	private static void answer(class_310 mc, class_2561 question) {
		int sw = mc.method_22683().method_4486();
		int sh = mc.method_22683().method_4502();
		// The modal is 240 wide but keeps 8 pixels clear on each side of a narrow screen.
		int w = Math.min(240, sw - 16);
		int lines = SlateDraw.font().method_1728(question, w - 24).size();
		// Mirrors the modal's layout: 22 for the header, 44 for the buttons, and 10 per wrapped
		// line plus 6 when there is text. Two lines give 22 + 44 + 26 = 92.
		int h = 22 + 44 + (lines > 0 ? lines * 10 + 6 : 0);
		// Confirm is taken to sit 42 left of and 22 above the modal's lower right corner.
		point((sw + w) / 2.0 - 42, (sh + h) / 2.0 - 22);
	}

	/** Moves the pointer to a GUI point, converted to window pixels. */
	private static void point(double guiX, double guiY) {
		class_310 mc = class_310.method_1551();
		MouseHandlerAccessor mouse = (MouseHandlerAccessor) mc.field_1729;
		mouse.slate$setXpos(guiX * mc.method_22683().method_4480() / mc.method_22683().method_4486());
		mouse.slate$setYpos(guiY * mc.method_22683().method_4507() / mc.method_22683().method_4502());
	}

	/** Hands the input to the client thread to run outside this frame. */
	private static void between(Runnable input) {
		// Input is queued on the client thread, not fed inside the render hook, so screens react
		// to it outside the frame being drawn.
		class_310.method_1551().method_18858(input);
	}

	private static void button(boolean press) {
		class_310 mc = class_310.method_1551();
		((MouseHandlerAccessor) mc.field_1729).slate$onPress(mc.method_22683().method_4490(), 0, press ? 1 : 0, 0);
	}

	private static void release() {
		down = false;
		button(false);
	}

	private static void click() {
		button(true);
		button(false);
	}

	/**
	 * Saves a screenshot of the main menu into the directory named by {@code slate.autoDir}, when
	 * it is set, after flushing what the frame has drawn.
	 */
	private static void picture(class_310 mc, class_332 g) {
		String dir = System.getProperty("slate.autoDir");
		if (dir == null) {
			return;
		}
		// Pending draws are flushed first so the screenshot holds everything this frame has drawn.
		g.method_51452();
		class_318.method_22690(new File(dir),
				"pause_leave-" + leaves + "-before_click-" + Theme.current().skin().name().toLowerCase(Locale.ROOT) + ".png", mc.method_1522(), f -> {
				});
	}

	private PauseHarness() {
	}
}
