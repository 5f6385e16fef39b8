/**
 * Holds per-instance flags defaulting to size 1, solid, casting shadows and interactable, with
 * hidden, animated, dynamic and transparent off; the static selected index starts at -1.
 */
public class Options {
    private int expectedCode;
    public static Options[] instances;
    public static int selected;
    public int size;
    public boolean solid;
    public boolean hidden;
    public boolean castsShadow;
    public boolean interactable;
    public boolean animated;
    public boolean dynamic;
    public boolean transparent;

    static {
        Options.selected = -1;
    }

    public Options() {
        this.expectedCode = 16191;
        this.size = 1;
        this.solid = true;
        this.hidden = false;
        this.castsShadow = true;
        this.interactable = true;
        this.animated = false;
        this.dynamic = false;
        this.transparent = false;
    }
}
