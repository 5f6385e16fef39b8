// One entry for each of the client's settings; used marks a setting that a bit-range setting reads.
public class Catalog {
    public static Catalog[] entries;
    public boolean used;
}
