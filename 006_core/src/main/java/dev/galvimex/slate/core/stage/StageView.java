/*
 * Answers each block, fluid, block-entity, light, shading, tint and height query by passing it
 * unchanged to one StageLevel fixed at construction, so this view adds no state or logic of its
 * own.
 */
package dev.galvimex.slate.core.stage;

import net.minecraft.class_1920;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3568;
import net.minecraft.class_3610;
import net.minecraft.class_6539;

import org.jetbrains.annotations.Nullable;

/**
 * A block-and-tint view that forwards every query to the given
 * {@link StageLevel}.
 */
public final class StageView implements class_1920 {
	/**
	 * Nothing is cached here, so any change to this level shows up on the very next query through
	 * the view.
	 */
	private final StageLevel level;

	/**
	 * The level must be non-null; a null is not checked here and only fails when the first query
	 * is forwarded.
	 */
	public StageView(StageLevel level) {
		this.level = level;
	}

	@Override
	public float method_24852(class_2350 direction, boolean shade) {
		return level.method_24852(direction, shade);
	}

	@Override
	public class_3568 method_22336() {
		return level.method_22336();
	}

	@Override
	public int method_8314(class_1944 layer, class_2338 pos) {
		return level.method_8314(layer, pos);
	}

	@Override
	public int method_22335(class_2338 pos, int amount) {
		return level.method_22335(pos, amount);
	}

	@Override
	public boolean method_8311(class_2338 pos) {
		return level.method_8311(pos);
	}

	@Override
	public int method_23752(class_2338 pos, class_6539 resolver) {
		return level.method_23752(pos, resolver);
	}

	/**
	 * A null from the level, meaning no block entity at that position, is passed through as is.
	 */
	@Override
	public @Nullable class_2586 method_8321(class_2338 pos) {
		return level.method_8321(pos);
	}

	@Override
	public class_2680 method_8320(class_2338 pos) {
		return level.method_8320(pos);
	}

	@Override
	public class_3610 method_8316(class_2338 pos) {
		return level.method_8316(pos);
	}

	@Override
	public int method_31605() {
		return level.method_31605();
	}

	@Override
	public int method_31607() {
		return level.method_31607();
	}
}
