/**
 * Base of the game's table interfaces; it holds nothing of its own.
 */
interface Shared
{
}
