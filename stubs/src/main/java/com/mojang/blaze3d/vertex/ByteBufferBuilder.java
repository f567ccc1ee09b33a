// Stand-in for Minecraft's ByteBufferBuilder: the memory a BufferBuilder writes into. The stand-in
// keeps no vertex bytes, only the capacity asked for and whether it was freed.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public void close() {
        closed = true;
    }
}
