// Light propagation over a box of cells, one byte per cell, index (y*sizeZ + z)*sizeX + x.
// The host runs a propagate kernel repeatedly, swapping current and next, until *changed
// stays 0; each pass moves light one cell further.

// Brightest of the six neighbours; cells outside the box count as dark.
static int brightest_neighbour(__global const uchar* light, int x, int y, int z,
                               int sizeX, int sizeY, int sizeZ) {
    int idx = (y * sizeZ + z) * sizeX + x;
    int best = 0;
    if (x > 0)         best = max(best, (int)light[idx - 1]);
    if (x < sizeX - 1) best = max(best, (int)light[idx + 1]);
    if (z > 0)         best = max(best, (int)light[idx - sizeX]);
    if (z < sizeZ - 1) best = max(best, (int)light[idx + sizeX]);
    if (y > 0)         best = max(best, (int)light[idx - sizeX * sizeZ]);
    if (y < sizeY - 1) best = max(best, (int)light[idx + sizeX * sizeZ]);
    return best;
}

// A cell's next value is the larger of its source and the light it receives, which loses at
// least one level, more if the cell is partly opaque (15 lets nothing in). Every cell of next
// is written.
static void propagate_cell(__global const uchar* current, __global uchar* next,
                           __global const uchar* sources, __global const uchar* opacity,
                           int sizeX, int sizeY, int sizeZ, __global int* changed) {
    int x = get_global_id(0), y = get_global_id(1), z = get_global_id(2);
    if (x >= sizeX || y >= sizeY || z >= sizeZ) return;
    int idx = (y * sizeZ + z) * sizeX + x;

    int neighbour = brightest_neighbour(current, x, y, z, sizeX, sizeY, sizeZ);
    int v = clamp(max((int)sources[idx], neighbour - max(1, (int)opacity[idx])), 0, 15);
    next[idx] = (uchar)v;
    // Every writer stores the same value, so the unsynchronised store is harmless.
    if (v != current[idx]) *changed = 1;
}

__kernel void propagate_block_light(__global const uchar* current,
                                    __global uchar* next,
                                    __global const uchar* emitters,
                                    __global const uchar* opacity,
                                    int sizeX, int sizeY, int sizeZ,
                                    __global int* changed) {
    propagate_cell(current, next, emitters, opacity, sizeX, sizeY, sizeZ, changed);
}

// One item per column: sky light enters at the top at 15 and each cell's opacity takes
// its share; once it reaches 0 everything below stays dark.
__kernel void init_sky_light(__global const uchar* opacity,
                             __global uchar* skyLight,
                             int sizeX, int sizeY, int sizeZ) {
    int x = get_global_id(0), z = get_global_id(1);
    if (x >= sizeX || z >= sizeZ) return;
    int light = 15;
    for (int y = sizeY - 1; y >= 0; y--) {
        int idx = (y * sizeZ + z) * sizeX + x;
        light = max(0, light - (int)opacity[idx]);
        skyLight[idx] = (uchar)light;
    }
}

// Spreads the column light sideways and under overhangs. A cell's own value is its
// source, so light never falls below what init_sky_light gave it.
__kernel void propagate_sky_light(__global const uchar* current,
                                  __global uchar* next,
                                  __global const uchar* opacity,
                                  int sizeX, int sizeY, int sizeZ,
                                  __global int* changed) {
    propagate_cell(current, next, current, opacity, sizeX, sizeY, sizeZ, changed);
}
