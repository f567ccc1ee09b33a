// Stand-in for DataFixerUpper's DataResult: a value, or the message saying why there is none.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;

public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(java.util.function.Supplier<String> message) {
        // Calls the supplier at once, while DataFixerUpper keeps it and builds the message only
        // when asked.
        return new DataResult<>(null, message.get());
    }

    public Optional<R> result() {
        return this.error == null ? Optional.ofNullable(this.value) : Optional.empty();
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return this.error == null ? success(f.apply(this.value)) : new DataResult<>(null, this.error);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (this.error != null) throw exception.apply(this.error);
        return this.value;
    }
}
