// Decides, per random-tick candidate, what the server should do with it. Codes 1 (grow)
// and 3 (spread) make the server run the block's own random tick, which keeps its own odds
// and checks; 2 (remove) and 4 (decay) delete the block, so only blocks that really vanish
// get them. -1 leaves the block alone.

#define NONE   -1
#define GROW    1
#define REMOVE  2
#define SPREAD  3
#define DECAY   4

// Block types as ServerChunkManagerMixin.mapBlockType numbers them.
#define WHEAT 1
#define CARROT 2
#define POTATO 3
#define BEETROOT 4
#define NETHER_WART 5
#define FIRE 6
#define ICE 7
#define SNOW 8
#define FARMLAND 9
#define SAPLING 10
#define SUGAR_CANE 11
#define CACTUS 12
#define VINE 13
#define GRASS_BLOCK 14
#define MYCELIUM 15
#define LEAVES 16

// Integer hash, so each candidate's seed gives a well-mixed value.
static uint mix(uint h) {
    h ^= h >> 16; h *= 0x7feb352dU;
    h ^= h >> 15; h *= 0x846ca68bU;
    h ^= h >> 16;
    return h;
}

__kernel void process_random_ticks(__global const short* types,
                                   __global const uchar* meta,
                                   __global const uchar* light,
                                   __global const int* positions,
                                   __global const int* seeds,
                                   __global int* out,
                                   int numTicks) {
    int i = get_global_id(0);
    if (i >= numTicks) return;
    int age = meta[i];
    int lvl = light[i];
    uint rnd = mix((uint)seeds[i]);

    int code = NONE;
    switch (types[i]) {
        // Crops need light 9 and are done at their last age.
        case WHEAT: case CARROT: case POTATO:
            if (lvl >= 9 && age < 7) code = GROW;
            break;
        case BEETROOT:
            if (lvl >= 9 && age < 3) code = GROW;
            break;
        case NETHER_WART: // grows in the dark
            if (age < 3) code = GROW;
            break;
        case SAPLING: // stage 1 is the tick that grows the tree, so it still ticks
            if (lvl >= 9) code = GROW;
            break;
        // Their own ticks check room above, moisture or log distance; none of it is known here.
        case SUGAR_CANE: case CACTUS: case FARMLAND: case LEAVES:
            code = GROW;
            break;
        case VINE: case GRASS_BLOCK: case MYCELIUM:
            code = SPREAD;
            break;
        // Older fire is likelier to burn out. Age 0 never does: the soul fire and campfires
        // that share the name carry no age.
        case FIRE:
            if ((int)(rnd & 15) < age) code = REMOVE;
            break;
        case ICE: case SNOW:
            if (lvl > 11) code = DECAY;
            break;
    }

    out[i * 4] = code;
    out[i * 4 + 1] = positions[i * 3];
    out[i * 4 + 2] = positions[i * 3 + 1];
    out[i * 4 + 3] = positions[i * 3 + 2];
}
