package dev.galvimex.slate.core.gfx;

/**
 * A glyph on the UI icon atlas: a fixed 16x16 slot on a 16-per-row grid, drawn white and tinted
 * to any color. Draw one with {@link Icons#draw(net.minecraft.class_332, Icon, int, int, int) Icons.draw}.
 * The order here IS the atlas layout: append only.
 */
public enum Icon {
    /**
     * Each constant's ordinal fixes its atlas slot, so inserting or reordering shifts every later
     * icon onto the wrong glyph.
     */
    ARROW_LEFT, ARROW_RIGHT, ARROW_UP, ARROW_DOWN,
    CHEVRON_LEFT, CHEVRON_RIGHT, CHEVRON_UP, CHEVRON_DOWN,
    CLOSE, CHECK, PLUS, MINUS,
    SEARCH, SETTINGS, FRIENDS, USER,
    CHAT, MIC, MIC_OFF, SPEAKER,
    SPEAKER_OFF, HEADSET, SCREEN_SHARE, MONITOR,
    CAMERA, IMAGE, FOLDER, WORLD,
    SERVER, STAR, STAR_FILLED, HEART,
    HEART_FILLED, EDIT, TRASH, COPY,
    LINK, EXTERNAL, PLAY, PAUSE,
    STOP, REFRESH, FILTER, SORT,
    GRID, LIST, PIN, LOCK,
    UNLOCK, BELL, BELL_OFF, INFO,
    WARNING, ERROR, QUESTION, HOME,
    EXIT, POWER, FULLSCREEN, WINDOWED,
    KEYBOARD, MOUSE, GAMEPAD, LANGUAGE,
    ACCESSIBILITY, PACK, SHADER, CLOUD,
    MOON, SUN, SPARKLE, BOLT,
    CLOCK, CALENDAR, TAG, BOOKMARK,
    SEND, ATTACH, GIF, EMOTE,
    VIDEO, DOWNLOAD, UPLOAD, SAVE,
    UNDO, REDO, LAYERS, MOVE,
    RESIZE, EYE, EYE_OFF, PALETTE,
    BRUSH, CODE, TERMINAL, BUG,
    WRENCH, SLIDERS, TOGGLE, DOT,
    DOTS, MENU, DRAG, VOLUME,
    SIGNAL, WIFI, SHIELD, CROWN,
    TEAM, QUEST, TROPHY, MAP,
    COMPASS, SWORD, BLOCK, SLATE,

    /**
     * Constants continue without gaps; blank lines here do not leave empty atlas slots.
     */
    SINGLEPLAYER, MULTIPLAYER, REALMS, MODS,
    QUIT, BACKUP, DUPLICATE, IMPORT,
    EXPORT, MUSIC, PING, LAN,
    NEW_WORLD, CHEATS, HARDCORE, CREATIVE,
    SURVIVAL, ADVENTURE, SPECTATOR, DIFFICULTY,
    GROUP, INVITE, BLOCKED, AWAY,
    ONLINE, OFFLINE, STREAM, PIP,
    REPLY, REACT, HISTORY, TYPING,
    MENTION, HASH, PENCIL_OFF, SNAP,
    ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT, ALIGN_TOP,
    ALIGN_MIDDLE, ALIGN_BOTTOM, TEXT, PANEL,

    SHAPE_STAIRS, SHAPE_SLAB, SHAPE_VSLAB, SHAPE_VSTAIRS,
    SHAPE_WALL, SHAPE_FENCE, SHAPE_STEP, SHAPE_PANEL,
    SHAPE_GATE, SHAPE_VSTEP, SHAPE_POST, SHAPE_LAYER,
    SHAPE_PANE, MODE_FILL, MODE_WALLS, MODE_LINE,
    MODE_EXTEND, MODE_HOLLOW, MODE_OUTLINE, MODE_CYLINDER,
    MODE_SPHERE, MODE_REPLACE, MODE_OVERLAY, MODE_CLEAR,
    MODE_RESHAPE, MODE_PASTE, MODE_CUT, MODE_STACK,
    MODE_MIRROR, MODE_RADIAL, MODE_MEASURE,

    TOOLBOX, TROWEL, HAMMER, BLUEPRINT,
    SQUARE, CHISEL, WHEEL, SELECTION,
    GAMEPLAY,

    CUSTOMIZE, UPG_REACH, UPG_CAPACITY, UPG_SPEED,
    UPG_MEMORY, UPG_LINK, UPG_MAGNET, UPG_EFFICIENCY,
    SHAPE_SLOPE, SHAPE_SLOPE_SLAB, SHAPE_ELEVATED_SLOPE_SLAB,
    SHAPE_STEEP_SLOPE, SHAPE_STEEP_SLOPE_BASE, SHAPE_VERTICAL_SLOPE, SHAPE_OUTER_SLOPE_CORNER, SHAPE_INNER_SLOPE_CORNER,
    SHAPE_RIDGE, SHAPE_PYRAMID, SHAPE_SLOPED_PANEL, SHAPE_ARCH,
    SHAPE_QUARTER_ROUND, SHAPE_ROUNDED_CORNER, SHAPE_CONE, SHAPE_BALL,
    SHAPE_PILLAR, SHAPE_ROD, SHAPE_COLUMN, SHAPE_ROUND_POST,
    SHAPE_CAPITAL, SHAPE_BALUSTER, SHAPE_TUBE, SHAPE_CENTER_SLAB,
    SHAPE_SLICE, SHAPE_VERTICAL_SLICE, SHAPE_CORNER, SHAPE_FINE_STAIRS,
    SHAPE_WINDOW, SHAPE_ARROW_SLIT, SHAPE_LADDER, SHAPE_BRACE,
    SHAPE_CROSS_BRACE, SHAPE_BEAM,

    /**
     * Adding a constant past a multiple of 16 raises rows(), and the atlas texture must be at
     * least that tall.
     */
    LOCATION, TREE, BULB, GAUGE, GPU, CHIP, SUNRISE, RAIN, THUNDER;

    /** One slot's edge in atlas pixels. */
    public static final int CELL = 16;
    /** How many slots a row holds; icons fill left to right, then down. */
    public static final int COLUMNS = 16;

    /** The slot's left edge in atlas pixels. */
    public int u() { return (ordinal() % COLUMNS) * CELL; }

    /** The slot's top edge in atlas pixels. */
    public int v() { return (ordinal() / COLUMNS) * CELL; }

    /** Rows the atlas needs for every constant so far. */
    public static int rows() { return (values().length + COLUMNS - 1) / COLUMNS; }
}
