// Stand-in for Minecraft's HolderSet: a fixed list of holders; the named kind is a tag's contents.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    int size();

    Holder<T> get(int index);

    boolean contains(Holder<T> holder);

    /** The holders of one tag. */
    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents;

        public Named(TagKey<T> key, List<Holder<T>> contents) {
            this.key = key;
            this.contents = List.copyOf(contents);
        }

        public TagKey<T> key() {
            return this.key;
        }

        @Override
        public Stream<Holder<T>> stream() {
            return this.contents.stream();
        }

        @Override
        public int size() {
            return this.contents.size();
        }

        @Override
        public Holder<T> get(int index) {
            return this.contents.get(index);
        }

        @Override
        public boolean contains(Holder<T> holder) {
            return holder.is(this.key);
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return this.contents.iterator();
        }
    }
}
