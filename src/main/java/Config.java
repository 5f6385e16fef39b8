/**
 * Extends Link with a second pair of neighbour links, so one object can sit in two doubly linked
 * lists; unlinkConfig splices it out of the second list the way Link.unlink does for the first.
 */
public class Config extends Link {
    private boolean enabled;
    public Config nextConfig;
    Config prevConfig;

    public Config() {
        this.enabled = false;
    }

    public void unlinkConfig() {
        Config target = this.prevConfig;
        if (!Config.strict) {
            if (target == null)
                return;
            this.prevConfig.nextConfig = this.nextConfig;
            this.nextConfig.prevConfig = this.prevConfig;
            this.nextConfig = null;
            target = this;
        }
        target.prevConfig = null;
    }

    public static boolean strict = false;
    public static boolean flowGuard = false;
    public static boolean controlFlag = false;
}
