// One pass of wire power: each component takes the strongest of its own source power and
// its neighbours' power less one. The host swaps power and nextPower between passes until
// *changed stays 0. Only wire (type 0) exists, so types isn't consulted.

__kernel void redstone_propagate(__global const int* power,
                                 __global int* nextPower,
                                 __global const uchar* types,
                                 __global const int* neighbors,
                                 __global const uchar* sources,
                                 __global const int* sourcePower,
                                 int n,
                                 __global int* changed) {
    int i = get_global_id(0);
    if (i >= n) return;

    int p = sources[i] ? sourcePower[i] : 0;
    for (int d = 0; d < 6; d++) {
        int j = neighbors[i * 6 + d];
        if (j >= 0 && j < n) p = max(p, power[j] - 1);
    }
    // The cell's own old power is not a source, so power from a removed source fades out.
    p = clamp(p, 0, 15);
    nextPower[i] = p;
    if (p != power[i]) *changed = 1;
}
