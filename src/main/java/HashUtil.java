public class HashUtil {
    // The name's hash, as FileArchive hashes a file name.
    public static long hash(int unused, String name) {
        long hash = 0;
        String upper = name.toUpperCase();
        for (int i = 0; i < upper.length(); i++) {
            hash = hash * 61 + upper.charAt(i) - 32;
        }
        return hash;
    }
}
