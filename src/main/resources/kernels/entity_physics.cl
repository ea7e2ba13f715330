// One step of simple entity motion, in place. Positions and velocities are laid out as
// all X, then all Y, then all Z; properties are {drag, gravity, step height, on ground}.

__kernel void update_entity_physics(__global float* positions,
                                    __global float* velocities,
                                    __global const float* properties,
                                    float dt, int n) {
    int i = get_global_id(0);
    if (i >= n) return;
    float drag = properties[i * 4];
    float gravity = properties[i * 4 + 1];
    bool onGround = properties[i * 4 + 3] > 0.5f;

    float vx = velocities[i], vy = velocities[n + i], vz = velocities[2 * n + i];
    // The ground holds an entity up: no gravity and no downward motion into it.
    if (onGround) vy = max(vy, 0.0f);
    else vy -= gravity;
    vx *= drag; vy *= drag; vz *= drag;

    positions[i] += vx * dt;
    positions[n + i] += vy * dt;
    positions[2 * n + i] += vz * dt;
    velocities[i] = vx;
    velocities[n + i] = vy;
    velocities[2 * n + i] = vz;
}
