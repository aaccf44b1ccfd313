// Game data of each building kind (Actor.getKindData), one row of 46 ints per kind:
//  [0] name string id, [1] plural name string id,
//  [2..5] value by level 0-3, [7..10] rent (paid every 15 s) by level 0-3,
//  [13..21] upgrade to the next level from level 0, 1, 2: workers, seconds, materials,
//  [25..27], [28..30] repair after a trouble event: workers, seconds, materials,
//  [31..33] demolish: workers, seconds, materials given back,
//  [34..36] build this kind on an empty lot: workers, seconds, materials,
//  [37..39] protection from trouble (needs a builders' yard): workers, seconds,
//  [40..42] improvement A (+5%): workers, seconds, materials,
//  [43..45] improvement B (+5%, needs a design studio): workers, seconds.
// Unused places are 0.
public class FrameTable {
    // empty lot
    public static final int[] kind0 = {
        0x21FF0500, 0x21FF0501,
        20000, 20000, 20000, 20000, 0,
        0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0,
        0, 0, 0,
        0, 0, 0,
        0, 0, 0,
        0, 0, 0,
        0, 0, 0
    };
    // houses, from the smallest to the largest
    public static final int[] kind1 = {
        0x21FF0502, 0x21FF0503,
        50000, 70000, 90000, 110000, 0,
        1500, 2250, 3000, 4500, 0, 0,
        2, 15, 25, 2, 20, 40, 2, 25, 50, 0, 0, 0,
        1, 10, 10, 1, 10, 10,
        1, 10, 10,
        2, 20, 50,
        1, 10, 0,
        1, 10, 20,
        1, 15, 0
    };
    /**
     * Example of the layout: upgrading from level 0 takes 2 workers, 20 s and 50 materials
     * (indexes 13 to 15). Every row must keep exactly 46 ints, because rows are read by fixed
     * index.
     */
    public static final int[] kind2 = {
        0x21FF0504, 0x21FF0505,
        80000, 110000, 140000, 170000, 0,
        2500, 3750, 5000, 7500, 0, 0,
        2, 20, 50, 2, 25, 75, 2, 30, 100, 0, 0, 0,
        1, 10, 15, 1, 10, 15,
        1, 10, 20,
        2, 25, 100,
        1, 10, 0,
        1, 10, 30,
        1, 15, 0
    };
    public static final int[] kind3 = {
        0x21FF0506, 0x21FF0507,
        120000, 165000, 210000, 255000, 0,
        4000, 6000, 8000, 12000, 0, 0,
        3, 25, 75, 3, 30, 110, 3, 35, 150, 0, 0, 0,
        1, 15, 20, 1, 15, 20,
        2, 15, 30,
        3, 30, 150,
        1, 15, 0,
        1, 15, 40,
        1, 20, 0
    };
    public static final int[] kind4 = {
        0x21FF0508, 0x21FF0509,
        180000, 250000, 320000, 390000, 0,
        6000, 9000, 12000, 18000, 0, 0,
        3, 30, 125, 3, 40, 190, 3, 50, 250, 0, 0, 0,
        2, 15, 30, 2, 15, 30,
        2, 15, 50,
        3, 40, 250,
        2, 15, 0,
        2, 15, 60,
        2, 20, 0
    };
    public static final int[] kind5 = {
        0x21FF050A, 0x21FF050B,
        300000, 415000, 530000, 645000, 0,
        10000, 15000, 20000, 30000, 0, 0,
        4, 40, 200, 4, 50, 300, 4, 60, 400, 0, 0, 0,
        2, 20, 40, 2, 20, 40,
        2, 20, 80,
        4, 50, 400,
        2, 20, 0,
        2, 20, 80,
        2, 25, 0
    };
    /**
     * Largest house: level 3 rent is 60000 every 15 s, against 1500 for the smallest house at
     * level 0.
     */
    public static final int[] kind6 = {
        0x21FF050C, 0x21FF050D,
        500000, 700000, 900000, 1100000, 0,
        20000, 30000, 40000, 60000, 0, 0,
        4, 45, 300, 4, 60, 450, 4, 75, 600, 0, 0, 0,
        2, 20, 50, 2, 20, 50,
        3, 20, 120,
        4, 60, 600,
        2, 20, 0,
        2, 20, 100,
        2, 25, 0
    };
    // builders' yard: cheaper workers, shorter jobs, allows protection
    public static final int[] kind8 = {
        0x21FF050E, 0x21FF050F,
        100000, 100000, 100000, 100000, 0,
        0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0,
        2, 20, 60,
        3, 40, 300,
        0, 0, 0,
        0, 0, 0,
        0, 0, 0
    };
    // lumber mill: cheaper materials, more materials back from demolishing
    public static final int[] kind19 = {
        0x21FF0510, 0x21FF0511,
        100000, 100000, 100000, 100000, 0,
        0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0,
        2, 20, 60,
        3, 40, 300,
        0, 0, 0,
        0, 0, 0,
        0, 0, 0
    };
    // design studio: allows improvement B
    public static final int[] kind20 = {
        0x21FF0512, 0x21FF0513,
        150000, 150000, 150000, 150000, 0,
        0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0,
        2, 20, 80,
        3, 50, 400,
        0, 0, 0,
        0, 0, 0,
        0, 0, 0
    };
    // parks, raising the bonus of their neighbours
    public static final int[] kind23 = {
        0x21FF0514, 0x21FF0515,
        25000, 25000, 25000, 25000, 0,
        0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0,
        1, 10, 10,
        1, 15, 40,
        0, 0, 0,
        0, 0, 0,
        0, 0, 0
    };
    /**
     * Build on an empty lot: 2 workers, 20 s, 80 materials (indexes 34 to 36). Parks have no rent,
     * upgrade or repair entries.
     */
    public static final int[] kind24 = {
        0x21FF0516, 0x21FF0517,
        50000, 50000, 50000, 50000, 0,
        0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0,
        1, 10, 15,
        2, 20, 80,
        0, 0, 0,
        0, 0, 0,
        0, 0, 0
    };
    public static final int[] kind25 = {
        0x21FF0518, 0x21FF0519,
        75000, 75000, 75000, 75000, 0,
        0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0,
        1, 10, 25,
        2, 25, 120,
        0, 0, 0,
        0, 0, 0,
        0, 0, 0
    };
    public static final int[] kind26 = {
        0x21FF051A, 0x21FF051B,
        100000, 100000, 100000, 100000, 0,
        0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0,
        2, 15, 30,
        3, 30, 160,
        0, 0, 0,
        0, 0, 0,
        0, 0, 0
    };

    // Rent a newly built building of the given kind pays, changed by boost percent
    public static int rentFor(City city, int kind, int boost) {
        // Index 7 is the level 0 rent. The other kinds listed besides houses hold 0 there.
        int base = Actor.getKindData(kind)[7];
        // Clamping keeps the factor 100 + boost within 5 to 195, so it is never zero or negative.
        // Example: a boost of 120 becomes 95, giving 195.
        if (boost < -95) boost = -95;
        if (boost > 95) boost = 95;
        // With no boost the table value is returned untouched and MathUtil.percent is not called.
        if (boost != 0) {
            base = MathUtil.percent(base, 100 + boost, 25);
        }
        return base;
    }

    // Rent the given kind would pay if built on this lot
    public static int rentFor(City city, int kind) {
        // The lot's appeal is the boost, and it is clamped by the overload above.
        return rentFor(city, kind, city.getLotAppeal());
    }

    // Value the given kind would have if built on this lot (only houses take the lot's appeal)
    public static int valueFor(City city, int kind) {
        // Index 2 is the level 0 value.
        int base = Actor.getKindData(kind)[2];
        int boost = city.getLotAppeal();
        // Only kinds 1 to 6, the houses, take the appeal. Here the boost is used as given, without
        // the 95 bounds of rentFor.
        if (kind >= 1 && kind <= 6 && boost != 0) {
            base = MathUtil.percent(base, 100 + boost, 25);
        }
        return base;
    }
}
