/*
 * Queries an OpenCL device once, in the constructor, for its name, vendor, version, compute-unit
 * count, global memory size and whether it shares host memory, and keeps each answer in a final
 * field. The three text properties go through readString, which asks for the length first and then
 * reads the bytes. toString formats the stored values into one line, with memory shown in whole
 * megabytes.
 */
package com.bralerio.core;

import java.nio.charset.StandardCharsets;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_device_id;

/**
 * What the selected OpenCL device is, read once from the device when the engine starts.
 */
public class GPUCapabilities {

    private final String name;
    private final String vendor;
    private final String version;
    private final int computeUnits;
    private final long globalMemory;
    private final boolean unifiedMemory;

    public GPUCapabilities(cl_device_id device) {
        this.name = readString(device, CL.CL_DEVICE_NAME);
        this.vendor = readString(device, CL.CL_DEVICE_VENDOR);
        this.version = readString(device, CL.CL_DEVICE_VERSION);
        int[] units = new int[1];
        // Each numeric query writes into a one-element array wrapped by Pointer.to, and the size
        // passed must match the property's OpenCL type: cl_uint for the unit count and cl_ulong
        // for memory.
        CL.clGetDeviceInfo(device, CL.CL_DEVICE_MAX_COMPUTE_UNITS, Sizeof.cl_uint, Pointer.to(units), null);
        this.computeUnits = units[0];
        long[] memory = new long[1];
        CL.clGetDeviceInfo(device, CL.CL_DEVICE_GLOBAL_MEM_SIZE, Sizeof.cl_ulong, Pointer.to(memory), null);
        this.globalMemory = memory[0];
        // CL_DEVICE_HOST_UNIFIED_MEMORY is a cl_bool: non-zero when the device shares host memory.
        int[] unified = new int[1];
        CL.clGetDeviceInfo(device, CL.CL_DEVICE_HOST_UNIFIED_MEMORY, Sizeof.cl_int, Pointer.to(unified), null);
        this.unifiedMemory = unified[0] != 0;
    }

    public boolean isUnifiedMemory() {
        return unifiedMemory;
    }

    /**
     * Makes two calls. The first passes no buffer and receives the byte length, terminator
     * included, in size. The second fills an array of exactly that length. A reported length of
     * zero still yields an empty string because of the Math.max guard below.
     */
    private static String readString(cl_device_id device, int param) {
        long[] size = new long[1];
        CL.clGetDeviceInfo(device, param, 0, null, size);
        byte[] bytes = new byte[(int) size[0]];
        CL.clGetDeviceInfo(device, param, bytes.length, Pointer.to(bytes), null);
        // The string is NUL-terminated; the terminator is not part of the text.
        return new String(bytes, 0, Math.max(0, bytes.length - 1), StandardCharsets.UTF_8).trim();
    }

    @Override
    public String toString() {
        // Memory is divided by 1048576 with integer division, so 8589934592 bytes prints as 8192
        // MB and anything under one megabyte prints as 0.
        return String.format("%s (%s, %s, %d compute units, %d MB global memory)",
            name, vendor, version, computeUnits, globalMemory / (1024 * 1024));
    }
}
