// Stand-in for JourneyMap's Theme: the data of a theme (toolbars, buttons, fullscreen map, minimap), as its JSON holds it.
package journeymap.client.ui.theme;

/** A JourneyMap theme. */
public class Theme {
    public String name;
    public String author;
    public Container container = new Container();
    public Control control = new Control();
    public Fullscreen fullscreen = new Fullscreen();
    public Minimap minimap = new Minimap();

    /** A colour as "#rrggbb" with its own alpha. */
    public static class ColorSpec {
        public String color;
        public float alpha = 1f;

        public ColorSpec() {}

        public ColorSpec(String color, float alpha) {
            this.color = color;
            this.alpha = alpha;
        }
    }

    /** An image's tint as "#rrggbb" with its own alpha. */
    public static class ImageSpec {
        public String color;
        public float alpha = 1f;
    }

    /** How a label is drawn. */
    public static class LabelSpec {
        public ColorSpec background;
        public ColorSpec foreground;
        public ColorSpec highlight;
        public boolean shadow;
    }

    /** The toolbars' containers. */
    public static class Container {
        public Toolbar toolbar = new Toolbar();

        public static class Toolbar {
            public ToolbarSpec horizontal = new ToolbarSpec();
            public ToolbarSpec vertical = new ToolbarSpec();

            public static class ToolbarSpec {
                public boolean useThemeImages = true;
            }
        }
    }

    /** The buttons. */
    public static class Control {
        public ButtonSpec button = new ButtonSpec();
        public ButtonSpec toggle = new ButtonSpec();

        public static class ButtonSpec {
            public boolean useThemeImages = true;
            public ColorSpec iconOn;
            public ColorSpec iconOff;
            public ColorSpec iconHoverOn;
            public ColorSpec iconHoverOff;
            public ColorSpec iconDisabled;
            public ColorSpec buttonOn;
            public ColorSpec buttonOff;
            public ColorSpec buttonHoverOn;
            public ColorSpec buttonHoverOff;
            public ColorSpec buttonDisabled;
            /** Formatting codes put before tooltip text. */
            public String tooltipOnStyle;
            public String tooltipOffStyle;
            public String tooltipDisabledStyle;
        }
    }

    /** The fullscreen map. */
    public static class Fullscreen {
        public ColorSpec background;
        public LabelSpec statusLabel = new LabelSpec();
    }

    /** The minimap, round and square. */
    public static class Minimap {
        public MinimapSpec circle = new MinimapSpec();
        public MinimapSpec square = new MinimapSpec();

        public static class MinimapSpec {
            public LabelSpec labelTop = new LabelSpec();
            public LabelSpec labelBottom = new LabelSpec();
            public LabelSpec compassLabel = new LabelSpec();
            public ImageSpec compassPoint = new ImageSpec();
            public ColorSpec reticle;
            public ColorSpec reticleHeading;
            public ColorSpec frame;
        }
    }
}
