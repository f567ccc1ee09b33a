package dev.galvimex.slate.teams.client.hud;

/**
 * Pushes overlapping world labels apart.
 *
 * <p>Each label reserves its box here and is moved off boxes reserved before it. The storage is
 * reused every frame, so laying labels out allocates nothing.
 */
final class LabelStack {
  private static final int MAX = 64;
  private static final int GAP = 2;

  /** {@code [x, y, w, h]} per reserved label. */
  private static final int[] RECTS = new int[MAX * 4];

  private static int count;

  static void begin() {
    count = 0;
  }

  /**
   * Reserves a {@code w}-by-{@code h} box starting at {@code x} and wanted at {@code y}, and
   * returns the y it actually lands at.
   *
   * <p>Past {@link #MAX} the box is placed but not recorded.
   *
   * @param up whether a collision pushes the label up, rather than down
   */
  static int place(int x, int y, int w, int h, boolean up) {
    int at = y;
    for (int pass = 0; pass < 8; pass++) {
      boolean moved = false;
      for (int i = 0; i < count; i++) {
        int rx = RECTS[i * 4];
        int ry = RECTS[i * 4 + 1];
        int rw = RECTS[i * 4 + 2];
        int rh = RECTS[i * 4 + 3];
        // Overlap test pads both boxes by GAP, so labels end up at least 2 px apart.
        if (x < rx + rw + GAP && x + w + GAP > rx && at < ry + rh + GAP && at + h + GAP > ry) {
          // A move can land on a box checked earlier, so up to 8 passes rerun the scan; after that
          // the label stays wherever it last moved, possibly still overlapping.
          at = up ? ry - h - GAP : ry + rh + GAP;
          moved = true;
        }
      }
      if (!moved) {
        break;
      }
    }
    // Boxes past 64 are still placed but later labels are not pushed off them.
    if (count < MAX) {
      RECTS[count * 4] = x;
      RECTS[count * 4 + 1] = at;
      RECTS[count * 4 + 2] = w;
      RECTS[count * 4 + 3] = h;
      count++;
    }
    return at;
  }

  private LabelStack() {}
}
