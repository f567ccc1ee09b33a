// Stand-in for DataFixerUpper's DynamicOps: a data format (NBT, JSON ...) a Dynamic's value is written in.
// The project only names it (NbtOps implements it; Dynamic carries it), so it declares nothing.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
