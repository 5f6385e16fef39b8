/**
 * Holds integer minimum and maximum limits on the x and y axes.
 */
public class Bounds {
    int minX;
    int maxX;
    int minY;
    int maxY;
}
