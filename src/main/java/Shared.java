/**
 * Base of GameTables; it holds nothing of its own.
 */
interface Shared
{
}
