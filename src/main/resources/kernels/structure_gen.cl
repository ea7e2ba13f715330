// Feature placements for one (chunk, feature type) per work item. Types 0-7 are ores
// (coal, iron, gold, diamond, lapis, redstone, emerald, copper) placed below the surface;
// 8-11 are surface features placed on top of it. Output: all placement triples
// (chunk, type, 256 x {x,y,z}), then one count per (chunk, type).

#define MAX_PLACEMENTS 256

// Attempts per chunk and inclusive height range for each ore.
__constant int ORE_ATTEMPTS[8] = { 20,  10,   4,   7,   2,   4,   3,  16};
__constant int ORE_MIN_Y[8]    = {  0, -64, -64, -64, -64, -64, -16, -16};
__constant int ORE_MAX_Y[8]    = {192,  72,  32,  16,  64,  15, 256, 112};
__constant int SURFACE_ATTEMPTS[4] = {2, 4, 8, 1};

// splitmix64: a small generator whose whole state is the seed, so the same world seed,
// chunk and type always give the same placements.
static ulong next_random(ulong* state) {
    ulong z = (*state += 0x9E3779B97F4A7C15UL);
    z = (z ^ (z >> 30)) * 0xBF58476D1CE4E5B9UL;
    z = (z ^ (z >> 27)) * 0x94D049BB133111EBUL;
    return z ^ (z >> 31);
}

static int next_int(ulong* state, int bound) {
    return (int)(next_random(state) % (ulong)bound);
}

__kernel void compute_feature_positions(__global const int* coords,
                                        __global const int* heightmap,
                                        __global int* output,
                                        int seedLow, int seedHigh,
                                        int numChunks, int numFeatureTypes, int seaLevel) {
    int item = get_global_id(0);
    if (item >= numChunks * numFeatureTypes) return;
    int chunk = item / numFeatureTypes, type = item % numFeatureTypes;
    int cx = coords[chunk * 2], cz = coords[chunk * 2 + 1];
    __global const int* height = heightmap + chunk * 256;
    __global int* out = output + item * MAX_PLACEMENTS * 3;

    ulong state = (((ulong)(uint)seedHigh) << 32) | (ulong)(uint)seedLow;
    state ^= (ulong)(long)cx * 0x9E3779B97F4A7C15UL;
    state ^= (ulong)(long)cz * 0xC2B2AE3D27D4EB4FUL;
    state ^= (ulong)type * 0x165667B19E3779F9UL;
    next_random(&state);

    int count = 0;
    if (type < 8) {
        for (int a = 0; a < ORE_ATTEMPTS[type]; a++) {
            int x = next_int(&state, 16), z = next_int(&state, 16);
            int y = ORE_MIN_Y[type] + next_int(&state, ORE_MAX_Y[type] - ORE_MIN_Y[type] + 1);
            // Ores stay underground: an attempt at or above the column's surface is dropped.
            if (y >= height[z * 16 + x]) continue;
            out[count * 3] = cx * 16 + x;
            out[count * 3 + 1] = y;
            out[count * 3 + 2] = cz * 16 + z;
            count++;
        }
    } else if (type < 12) {
        for (int a = 0; a < SURFACE_ATTEMPTS[type - 8]; a++) {
            int x = next_int(&state, 16), z = next_int(&state, 16);
            int top = height[z * 16 + x];
            // Only on land: columns at or below sea level are water or empty.
            if (top <= seaLevel) continue;
            out[count * 3] = cx * 16 + x;
            out[count * 3 + 1] = top + 1;
            out[count * 3 + 2] = cz * 16 + z;
            count++;
        }
    }
    // Unused slots are zeroed, so the whole buffer is defined.
    for (int i = count * 3; i < MAX_PLACEMENTS * 3; i++) out[i] = 0;
    output[numChunks * numFeatureTypes * MAX_PLACEMENTS * 3 + item] = count;
}
