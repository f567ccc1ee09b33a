package dev.galvimex.slate.core.stage.node;

import dev.galvimex.slate.core.stage.StageRenderContext;

/**
 * A node made of nothing but a pick volume: {@link #draw} is empty.
 */
public class HitNode extends StageNode {
	public HitNode() {
		this.pickable(true);
		// Hover values are set although draw is empty, so only picking uses them.
		this.hoverFeel(0f, 1f);
	}

	/** Box centred on x and z, standing on y = 0. */
	public HitNode box(float width, float height, float depth) {
		// Width 2 spans x -1..1; height runs up from the base.
		this.bounds(-width / 2f, 0f, -depth / 2f, width / 2f, height, depth / 2f);
		return this;
	}

	@Override
	protected void draw(StageRenderContext ctx) {

	}
}
