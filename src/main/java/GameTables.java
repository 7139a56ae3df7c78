interface GameTables
    extends Shared
{

    /**
     * Pairs of inclusive start and end numbers. The entry -1, -1 marks a row with no range.
     */
    int bounds[][] = {
        {
            302, 316
        }, {
            317, 338
        }, {
            339, 369
        }, {
            370, 385
        }, {
            386, 411
        }, {
            412, 435
        }, {
            436, 471
        }, {
            472, 498
        }, {
            499, 515
        }, {
            516, 545
        }, {
            546, 571
        }, {
            572, 590
        }, {
            591, 610
        }, {
            -1, -1
        }, {
            611, 612
        }, {
            613, 639
        }, {
            640, 656
        }, {
            657, 667
        }
    };
    int slotHashes[] = {
        62, 62, 62, 63, 63, 64, 64, 65
    };
    /**
     * The value -1 means the position has no entry. The length of 18 matches bounds and slotOrder.
     */
    int reverseOrder[] = {
        -1, 2, 4, -1, 6, 5, 8, -1, -1, 0, 
        1, -1, -1, -1, -1, -1, 3, -1
    };
    int order[] = {
        10, 3, 7, 8, 6, 16, 4, 9, 11, 2, 
        5
    };
    /**
     * The value -1 entries sit at positions 0 and 13, the same position as bounds' -1 row.
     */
    int slotOrder[] = {
        -1, 1, 3, 11, 9, 12, 5, 2, 10, 4, 
        6, 8, 15, -1, 7, 0, 13, 14
    };
    /**
     * Each row holds three ascending values.
     */
    int rewards[][] = {
        {
            600, 1000, 1300
        }, {
            2000, 4500, 7000
        }, {
            1500, 3000, 5000
        }, {
            2000, 4000, 6000
        }, {
            2000, 2500, 3000
        }, {
            100, 500, 750
        }
    };
    /**
     * Holds (x, y) pairs, one per legend runner. The pair for runner i is at 2i and 2i+1, so at
     * most four runners fit.
     */
    int offsets[] = {
        46, 18, 24, 18, 24, 35, 46, 35
    };
    /**
     * Columns are slot count, target count, base speed and runner variety. RaceScreen clamps the
     * row to 4, so level 4 and above share the last row.
     */
    int levelSettings[][] = {
        {
            10, 5, 50, 2
        }, {
            15, 10, 75, 3
        }, {
            20, 15, 100, 3
        }, {
            25, 20, 125, 4
        }, {
            25, 22, 150, 4
        }
    };
}
