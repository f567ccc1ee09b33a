// Stand-in for Minecraft's StreamCodec: writes a value to and reads it back from a buffer (netty ByteBuf or a subtype).
package net.minecraft.network.codec;

public interface StreamCodec<B, V> extends StreamDecoder<B, V>, StreamEncoder<B, V> {

    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buffer) {
                return decoder.decode(buffer);
            }

            @Override
            public void encode(B buffer, V value) {
                encoder.encode(buffer, value);
            }
        };
    }

    static <B, V> StreamCodec<B, V> ofMember(StreamMemberEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return of((buffer, value) -> encoder.encode(value, buffer), decoder);
    }

    /** The same value through {@code to} and back through {@code from}: a codec of another type. */
    default <O> StreamCodec<B, O> map(java.util.function.Function<? super V, ? extends O> to,
            java.util.function.Function<? super O, ? extends V> from) {
        StreamCodec<B, V> self = this;
        return of((buffer, value) -> self.encode(buffer, from.apply(value)), buffer -> to.apply(self.decode(buffer)));
    }

    /** This codec turned into another by {@code operation} (for example a list of these). */
    default <S> StreamCodec<B, S> apply(CodecOperation<B, V, S> operation) {
        return operation.apply(this);
    }

    /** Turns a codec of one type into a codec of another. */
    @FunctionalInterface
    interface CodecOperation<B, S, T> {
        StreamCodec<B, T> apply(StreamCodec<B, S> codec);
    }

    /** Two fields, each read from the value by its getter, written in order, and joined by {@code make}. */
    static <B, C, T1, T2> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, java.util.function.Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, java.util.function.Function<C, T2> g2,
            java.util.function.BiFunction<T1, T2, C> make) {
        return of((buffer, value) -> {
            c1.encode(buffer, g1.apply(value));
            c2.encode(buffer, g2.apply(value));
        }, buffer -> make.apply(c1.decode(buffer), c2.decode(buffer)));
    }

    /** Three fields; see the two-field form. */
    static <B, C, T1, T2, T3> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, java.util.function.Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, java.util.function.Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, java.util.function.Function<C, T3> g3,
            com.mojang.datafixers.util.Function3<T1, T2, T3, C> make) {
        return of((buffer, value) -> {
            c1.encode(buffer, g1.apply(value));
            c2.encode(buffer, g2.apply(value));
            c3.encode(buffer, g3.apply(value));
        }, buffer -> {
            T1 v1 = c1.decode(buffer);
            T2 v2 = c2.decode(buffer);
            return make.apply(v1, v2, c3.decode(buffer));
        });
    }

    /** Four fields; see the two-field form. */
    static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, java.util.function.Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, java.util.function.Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, java.util.function.Function<C, T3> g3,
            StreamCodec<? super B, T4> c4, java.util.function.Function<C, T4> g4,
            com.mojang.datafixers.util.Function4<T1, T2, T3, T4, C> make) {
        return of((buffer, value) -> {
            c1.encode(buffer, g1.apply(value));
            c2.encode(buffer, g2.apply(value));
            c3.encode(buffer, g3.apply(value));
            c4.encode(buffer, g4.apply(value));
        }, buffer -> {
            T1 v1 = c1.decode(buffer);
            T2 v2 = c2.decode(buffer);
            T3 v3 = c3.decode(buffer);
            return make.apply(v1, v2, v3, c4.decode(buffer));
        });
    }
    /** Five fields; see the two-field form. */
    static <B, C, T1, T2, T3, T4, T5> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, java.util.function.Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, java.util.function.Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, java.util.function.Function<C, T3> g3,
            StreamCodec<? super B, T4> c4, java.util.function.Function<C, T4> g4,
            StreamCodec<? super B, T5> c5, java.util.function.Function<C, T5> g5,
            com.mojang.datafixers.util.Function5<T1, T2, T3, T4, T5, C> make) {
        return of((buffer, value) -> {
            c1.encode(buffer, g1.apply(value));
            c2.encode(buffer, g2.apply(value));
            c3.encode(buffer, g3.apply(value));
            c4.encode(buffer, g4.apply(value));
            c5.encode(buffer, g5.apply(value));
        }, buffer -> {
            T1 v1 = c1.decode(buffer);
            T2 v2 = c2.decode(buffer);
            T3 v3 = c3.decode(buffer);
            T4 v4 = c4.decode(buffer);
            return make.apply(v1, v2, v3, v4, c5.decode(buffer));
        });
    }

    /** Six fields; see the two-field form. */
    static <B, C, T1, T2, T3, T4, T5, T6> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, java.util.function.Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, java.util.function.Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, java.util.function.Function<C, T3> g3,
            StreamCodec<? super B, T4> c4, java.util.function.Function<C, T4> g4,
            StreamCodec<? super B, T5> c5, java.util.function.Function<C, T5> g5,
            StreamCodec<? super B, T6> c6, java.util.function.Function<C, T6> g6,
            com.mojang.datafixers.util.Function6<T1, T2, T3, T4, T5, T6, C> make) {
        return of((buffer, value) -> {
            c1.encode(buffer, g1.apply(value));
            c2.encode(buffer, g2.apply(value));
            c3.encode(buffer, g3.apply(value));
            c4.encode(buffer, g4.apply(value));
            c5.encode(buffer, g5.apply(value));
            c6.encode(buffer, g6.apply(value));
        }, buffer -> {
            T1 v1 = c1.decode(buffer);
            T2 v2 = c2.decode(buffer);
            T3 v3 = c3.decode(buffer);
            T4 v4 = c4.decode(buffer);
            T5 v5 = c5.decode(buffer);
            return make.apply(v1, v2, v3, v4, v5, c6.decode(buffer));
        });
    }
}
