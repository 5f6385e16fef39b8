// One entry for each of the client's settings; used marks a setting that a bit-range setting
// with opcode 2 reads.
public class Catalog {
    /**
     * The client constructor makes these, one per setting, 2000 in all.
     */
    public static Catalog[] entries;
    public boolean used;
}
