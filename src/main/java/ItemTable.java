/**
 * Inventory data: the frame of game.itemIcons for each item, -1 for an item without an icon.
 */
interface ItemTable
{
    /**
     * Indexed by item number: twelve items, nine with icon frames 0 to 8.
     */
    int iconFrames[] = { 0, 1, 2, 3, 4, 5, -1, -1, 6, 7, -1, 8 };
}
