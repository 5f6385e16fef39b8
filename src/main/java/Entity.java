/**
 * Extends Config with a height limit starting at 1000; setTransform copies maxHeight from
 * getModel(8) and forwards its nine arguments to that model.
 */
public class Entity extends Config {
    private int fallbackCode;
    Bounds[] bounds;
    public int maxHeight;

    public Entity() {
        this.maxHeight = 1000;
    }

    public void setTransform(int sn, int cs, int ss, int cp, int sy, int tx, int ty, int tz, int mr) {
        Model model = getModel(8);
        if (!Config.strict) {
            if (model == null)
                return;

            this.maxHeight = model.maxHeight;
        }
        model.setTransform(sn, cs, ss, cp, sy, tx, ty, tz, mr);
    }

    /**
     * Returns null for every argument, so with strict off setTransform returns early unless a
     * subclass overrides this.
     */
    public Model getModel(int i) {
        if (i != 8) {
            this.fallbackCode = 253;
        }
        return null;
    }
}
