/*
 * Density runtime: the template DensityTranspiler fills with a generated spline evaluator and
 * density_eval body. Every helper computes exactly what the CPU density functions compute, so
 * a*b+c must never be fused into one operation.
 */
#pragma OPENCL EXTENSION cl_khr_fp64 : enable
#pragma OPENCL FP_CONTRACT OFF

/* Octave counts of a blended noise's stacks (limit stacks, main stack); the host passes none. */
#define BLENDED_LIMIT_OCTAVES 8
#define BLENDED_MAIN_OCTAVES 4

/* Octave rows: 256 permutation bytes and an x, y, z offset each. */
typedef struct {
    __global const uchar *perms;
    __global const double *offsets;
} NoiseData;

typedef struct {
    __global const int *kinds;
    __global const float *constants;
    __global const int *coord_slots;
    __global const int *point_starts;
    __global const int *point_counts;
    __global const float *locations;
    __global const float *derivatives;
    __global const int *children;
} SplineData;

static float mc_lerp_f(float delta, float start, float end) {
    return start + delta * (end - start);
}

static float spline_extend(float coordinate, float location, float value, float derivative) {
    return value + derivative * (coordinate - location);
}

static double mc_lerp(double delta, double start, double end) {
    return start + delta * (end - start);
}

static double mc_clamp(double value, double min, double max) {
    return value < min ? min : (value > max ? max : value);
}

static double mc_inverse_lerp(double value, double start, double end) {
    return (value - start) / (end - start);
}

static double mc_clamped_lerp(double start, double end, double delta) {
    return delta < 0.0 ? start : (delta > 1.0 ? end : mc_lerp(delta, start, end));
}

static double fade(double t) {
    return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
}

static double grad(int hash, double x, double y, double z) {
    int h = hash & 15;
    double u = h < 8 ? x : y;
    double v = h < 4 ? y : (h == 12 || h == 14 ? x : z);
    return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
}

/* One improved-noise octave (row) at a point. */
static double octave(const NoiseData *noise, int row, double x, double y, double z) {
    __global const uchar *p = noise->perms + row * 256;
    x += noise->offsets[row * 3];
    y += noise->offsets[row * 3 + 1];
    z += noise->offsets[row * 3 + 2];
    double fx = floor(x), fy = floor(y), fz = floor(z);
    int X = (int)fx & 255, Y = (int)fy & 255, Z = (int)fz & 255;
    x -= fx;
    y -= fy;
    z -= fz;
    double u = fade(x), v = fade(y), w = fade(z);
    int A = p[X] + Y, AA = p[A & 255] + Z, AB = p[(A + 1) & 255] + Z;
    int B = p[(X + 1) & 255] + Y, BA = p[B & 255] + Z, BB = p[(B + 1) & 255] + Z;
    return mc_lerp(w,
            mc_lerp(v, mc_lerp(u, grad(p[AA & 255], x, y, z), grad(p[BA & 255], x - 1, y, z)),
                    mc_lerp(u, grad(p[AB & 255], x, y - 1, z), grad(p[BB & 255], x - 1, y - 1, z))),
            mc_lerp(v, mc_lerp(u, grad(p[(AA + 1) & 255], x, y, z - 1), grad(p[(BA + 1) & 255], x - 1, y, z - 1)),
                    mc_lerp(u, grad(p[(AB + 1) & 255], x, y - 1, z - 1), grad(p[(BB + 1) & 255], x - 1, y - 1, z - 1))));
}

/* A perlin stack: octave i at input factor * 2^i, weighted by its amplitude and value factor / 2^i. */
static double perlin(const NoiseData *noise, __global const double *amplitudes, int base, int count,
                     double inputFactor, double valueFactor, double x, double y, double z) {
    double sum = 0.0, frequency = inputFactor, weight = valueFactor;
    for (int i = 0; i < count; ++i) {
        sum += amplitudes[base + i] * weight * octave(noise, base + i, x * frequency, y * frequency, z * frequency);
        frequency *= 2.0;
        weight /= 2.0;
    }
    return sum;
}

static double normal_noise(const NoiseData *noise, __global const double *amplitudes,
                           int firstBase, int firstCount, double firstInputFactor, double firstValueFactor,
                           int secondBase, int secondCount, double secondInputFactor, double secondValueFactor,
                           double valueFactor, double x, double y, double z) {
    return (perlin(noise, amplitudes, firstBase, firstCount, firstInputFactor, firstValueFactor, x, y, z)
            + perlin(noise, amplitudes, secondBase, secondCount, secondInputFactor, secondValueFactor, x, y, z))
            * valueFactor;
}

/*
 * The main stack, its y snapped to steps of yScale * smear, picks between the two limit stacks.
 * Rows hold each stack back to front; row i is sampled at 2^-i times the coordinates.
 */
static double blended_noise(const NoiseData *noise, __global const double *amplitudes,
                            int minBase, int maxBase, int mainBase, double xzScale, double yScale,
                            double xzFactor, double yFactor, double smearScaleMultiplier,
                            double x, double y, double z) {
    double sx = x * xzScale, sy = y * yScale, sz = z * xzScale;
    double step = yScale * smearScaleMultiplier;
    double mainY = floor(sy / step) * step / yFactor;
    double pick = 0.0, low = 0.0, high = 0.0, scale = 1.0;
    for (int i = 0; i < BLENDED_MAIN_OCTAVES; ++i) {
        pick += amplitudes[mainBase + i]
                * octave(noise, mainBase + i, sx / xzFactor * scale, mainY * scale, sz / xzFactor * scale) / scale;
        scale /= 2.0;
    }
    double t = mc_clamp((pick / 10.0 + 1.0) / 2.0, 0.0, 1.0);
    scale = 1.0;
    for (int i = 0; i < BLENDED_LIMIT_OCTAVES; ++i) {
        low += amplitudes[minBase + i] * octave(noise, minBase + i, sx * scale, sy * scale, sz * scale) / scale;
        high += amplitudes[maxBase + i] * octave(noise, maxBase + i, sx * scale, sy * scale, sz * scale) / scale;
        scale /= 2.0;
    }
    return mc_lerp(t, low, high) / 128.0;
}

GENERATED_SPLINE_EVAL

GENERATED_BODY

/* One work item per sample; items past the count do nothing. */
__kernel void density_fill(__global const int *positions, __global double *densities,
                           __global const uchar *perms, __global const double *offsets,
                           __global const double *amplitudes, __global const int *kinds,
                           __global const float *constants, __global const int *coord_slots,
                           __global const int *point_starts, __global const int *point_counts,
                           __global const float *locations, __global const float *derivatives,
                           __global const int *children, int count) {
    int i = get_global_id(0);
    if (i >= count) {
        return;
    }
    NoiseData noise = { perms, offsets };
    SplineData spline = { kinds, constants, coord_slots, point_starts, point_counts,
                          locations, derivatives, children };
    densities[i] = density_eval(&noise, &spline, amplitudes,
                                positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2]);
}
