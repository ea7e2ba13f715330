// Bounded A* per request over a navigation grid (1 = passable), index
// y*sizeZ*sizeX + z*sizeX + x, cell 0 at the grid offset. All search state lives in
// private arrays, so the search can hold at most MAX_NODES cells; maxIterations bounds
// the expansions. Moves are the six face steps between passable cells; entity type and
// step height (req[6], req[7]) don't change them, since the grid already says where a mob fits.

#define MAX_PATH 64
#define MAX_NODES 1536
#define RESULT_INTS (2 + MAX_PATH * 3)

__kernel void batch_pathfind(__global const int* input,
                             __global int* output,
                             __global const uchar* navGrid,
                             int gridSizeX, int gridSizeY, int gridSizeZ,
                             int gridOffsetX, int gridOffsetY, int gridOffsetZ,
                             int requestCount, int maxIterations) {
    int r = get_global_id(0);
    if (r >= requestCount) return;
    __global const int* req = input + r * 8;
    __global int* out = output + r * RESULT_INTS;

    // Every slot is written, since the host reads all 64 waypoints of every record.
    out[0] = 0;
    out[1] = 0;
    for (int i = 0; i < MAX_PATH * 3; i++) out[2 + i] = 0;

    int sx = req[0] - gridOffsetX, sy = req[1] - gridOffsetY, sz = req[2] - gridOffsetZ;
    int gx = req[3] - gridOffsetX, gy = req[4] - gridOffsetY, gz = req[5] - gridOffsetZ;
    if (sx < 0 || sy < 0 || sz < 0 || sx >= gridSizeX || sy >= gridSizeY || sz >= gridSizeZ) return;
    if (gx < 0 || gy < 0 || gz < 0 || gx >= gridSizeX || gy >= gridSizeY || gz >= gridSizeZ) return;
    int plane = gridSizeX * gridSizeZ;
    int goalCell = gy * plane + gz * gridSizeX + gx;
    // The start is where the entity already stands; only the cells it moves into must be passable.
    if (navGrid[goalCell] != 1) return;

    int cell[MAX_NODES];     // grid index of each known node
    short g[MAX_NODES];      // steps from the start
    short parent[MAX_NODES]; // node it was reached from, -1 for the start
    uchar open[MAX_NODES];
    int count = 1;
    cell[0] = sy * plane + sz * gridSizeX + sx;
    g[0] = 0;
    parent[0] = -1;
    open[0] = 1;

    const int dx[6] = {1, -1, 0, 0, 0, 0};
    const int dy[6] = {0, 0, 1, -1, 0, 0};
    const int dz[6] = {0, 0, 0, 0, 1, -1};

    int found = -1;
    for (int iter = 0; iter < maxIterations && found < 0; iter++) {
        // Open node with the lowest g + Manhattan distance to the goal; on a tie the one
        // farther along, so open ground doesn't fill the node arrays with equal-cost cells.
        int best = -1, bestF = 0x7fffffff;
        for (int i = 0; i < count; i++) {
            if (!open[i]) continue;
            int c = cell[i];
            int cx = c % gridSizeX, cz = (c / gridSizeX) % gridSizeZ, cy = c / plane;
            int f = g[i] + abs(cx - gx) + abs(cy - gy) + abs(cz - gz);
            if (f < bestF || (f == bestF && g[i] > g[best])) { bestF = f; best = i; }
        }
        if (best < 0) break; // nothing left to explore: the goal is unreachable
        if (cell[best] == goalCell) { found = best; break; }
        open[best] = 0;

        int c = cell[best];
        int cx = c % gridSizeX, cz = (c / gridSizeX) % gridSizeZ, cy = c / plane;
        for (int d = 0; d < 6; d++) {
            int nx = cx + dx[d], ny = cy + dy[d], nz = cz + dz[d];
            if (nx < 0 || ny < 0 || nz < 0 || nx >= gridSizeX || ny >= gridSizeY || nz >= gridSizeZ) continue;
            int nc = ny * plane + nz * gridSizeX + nx;
            if (navGrid[nc] != 1) continue;
            short ng = (short)(g[best] + 1);
            int k = 0;
            while (k < count && cell[k] != nc) k++;
            if (k < count) {
                // Known cell: keep it only if this route is shorter.
                if (ng < g[k]) { g[k] = ng; parent[k] = (short)best; open[k] = 1; }
            } else if (count < MAX_NODES) {
                cell[count] = nc; g[count] = ng; parent[count] = (short)best; open[count] = 1;
                count++;
            }
        }
    }
    if (found < 0) return;

    // Each node's g is its distance along the path, so it is also its waypoint slot;
    // a path longer than 64 keeps the 64 cells nearest the start.
    int length = g[found] + 1;
    for (int n = found; n >= 0; n = parent[n]) {
        int s = g[n];
        if (s >= MAX_PATH) continue;
        int c = cell[n];
        out[2 + s * 3]     = c % gridSizeX + gridOffsetX;
        out[2 + s * 3 + 1] = c / plane + gridOffsetY;
        out[2 + s * 3 + 2] = (c / gridSizeX) % gridSizeZ + gridOffsetZ;
    }
    out[0] = 1;
    out[1] = min(length, MAX_PATH);
}
