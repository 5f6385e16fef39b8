/**
 * Hashes a name regardless of case: each upper-cased char less 32 is added to the running hash
 * times 61, so "AB" gives 33 * 61 + 34 = 2047.
 */
public class HashUtil {
    // The name's hash, as FileArchive hashes a file name but kept in a long, so for a name of over
    // 5 characters it can differ from FileArchive's int hash.
    public static long hash(int unused, String name) {
        long hash = 0;
        String upper = name.toUpperCase();
        for (int i = 0; i < upper.length(); i++) {
            hash = hash * 61 + upper.charAt(i) - 32;
        }
        return hash;
    }
}
