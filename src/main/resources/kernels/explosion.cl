// Explosion rays: one work item per (explosion, ray). A ray walks from the centre in
// 0.3-block steps with the explosion's power as strength; each step spends a fixed decay
// plus a share of the blast resistance of the cell it is in, and the cells it reaches with
// strength left are the ones the explosion affects.

#define NUM_RAYS 1352
#define STEP 0.3f

__kernel void explosion_raytrace(__global const float* rayDirs,
                                 __global const uchar* resistance,
                                 __global const float* params,
                                 __global int* affectedBlocks,
                                 __global int* affectedCounts,
                                 int gridSizeX, int gridSizeY, int gridSizeZ,
                                 int gridOffsetX, int gridOffsetY, int gridOffsetZ,
                                 int numExplosions, int maxSteps) {
    int rayIdx = get_global_id(0);
    if (rayIdx >= numExplosions * NUM_RAYS) return;
    int e = rayIdx / NUM_RAYS, r = rayIdx % NUM_RAYS;

    // Packed floats (12- and 20-byte strides), so no float3 loads.
    float dx = rayDirs[r * 3], dy = rayDirs[r * 3 + 1], dz = rayDirs[r * 3 + 2];
    float px = params[e * 5], py = params[e * 5 + 1], pz = params[e * 5 + 2];
    float strength = params[e * 5 + 3];

    __global int* out = affectedBlocks + rayIdx * maxSteps * 3;
    int count = 0;
    int lastX = 0, lastY = 0, lastZ = 0;
    bool any = false;

    while (strength > 0.0f && count < maxSteps) {
        int bx = (int)floor(px), by = (int)floor(py), bz = (int)floor(pz);
        int gx = bx - gridOffsetX, gy = by - gridOffsetY, gz = bz - gridOffsetZ;
        if (gx < 0 || gy < 0 || gz < 0 || gx >= gridSizeX || gy >= gridSizeY || gz >= gridSizeZ) break;

        // The grid byte is resistance * 0.2, so resistance is about five times it.
        float res = (float)resistance[(gy * gridSizeZ + gz) * gridSizeX + gx] * 5.0f;
        strength -= (res + 0.3f) * STEP;
        if (strength <= 0.0f) break;

        // A straight ray never comes back to a cell it left, so comparing with the last
        // recorded cell is enough to record each cell once.
        if (!any || bx != lastX || by != lastY || bz != lastZ) {
            out[count * 3] = bx;
            out[count * 3 + 1] = by;
            out[count * 3 + 2] = bz;
            count++;
            lastX = bx; lastY = by; lastZ = bz;
            any = true;
        }
        strength -= 0.75f * STEP;
        px += dx * STEP; py += dy * STEP; pz += dz * STEP;
    }
    affectedCounts[rayIdx] = count;
}
