// Stand-in for Minecraft's section position: chunk x, section y, chunk z.
package net.minecraft;

public record class_4076(int x, int y, int z) {
    public static class_4076 method_18681(class_1923 chunkPos, int sectionY) {
        return new class_4076(chunkPos.field_9181, sectionY, chunkPos.field_9180);
    }
}
