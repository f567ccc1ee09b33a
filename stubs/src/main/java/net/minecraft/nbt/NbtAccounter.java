// Stand-in for Minecraft's NbtAccounter: counts the bytes and nesting depth of NBT being read and
// refuses data past its quota.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota, Tag.MAX_DEPTH);
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE, Tag.MAX_DEPTH);
    }

    public void accountBytes(long bytes) {
        if (this.usage + bytes > this.quota) {
            throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: "
                    + (this.usage + bytes) + " bytes where max allowed: " + this.quota);
        }
        this.usage += bytes;
    }

    public void pushDepth() {
        if (this.depth >= this.maxDepth) {
            throw new NbtAccounterException("Tried to read NBT tag with too high complexity, depth > " + this.maxDepth);
        }
        this.depth++;
    }

    public void popDepth() {
        if (this.depth <= 0) {
            throw new NbtAccounterException("NBT-Accounter tried to pop stack-depth at top-level");
        }
        this.depth--;
    }
}
