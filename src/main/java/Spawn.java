/**
 * Groups three int coordinates, a tick count, a flags byte and an Entity.
 */
public final class Spawn {
    int x;
    int y;
    int z;
    public int ticks;
    public Entity entity;
    byte flags;
}
