import java.util.Vector;

/**
 * A place in the world: a level's spot, a link to another place or a marker. Level and quest
 * records use the same fields.
 */
final class Placement
{
    int x;
    int y;
    int type;
    /** Each link is {map, 0, index}: the 1-based index of the target in that map's placements. */
    Vector links = new Vector();
    int nameId;
    boolean hidden;
    boolean discovered;
    int stars;
    boolean active;
    /** The minigame state a level starts. */
    int gameState;
    /** A line-and-post level's GameScreen2 level, and the specials its collect round asks for. */
    int gameLevel;
    int specialCount;
}
