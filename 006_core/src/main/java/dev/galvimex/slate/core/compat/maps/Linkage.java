package dev.galvimex.slate.core.compat.maps;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Checks whether a class has a body for every method it declares or inherits. */
public final class Linkage {
    /**
     * True when every abstract method found in the class or its superclasses, and every public method,
     * has an implementation somewhere lower in the chain.
     */
    public static boolean complete(Class<?> type) {
        // Subclasses are walked before their superclasses, so a body is recorded before any
        // abstract declaration it overrides is met.
        Set<String> bodied = new HashSet<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                String sig = key(m);
                if (!Modifier.isAbstract(m.getModifiers())) {
                    bodied.add(sig);
                } else if (!bodied.contains(sig)) {
                    // abstract here and not implemented by any subclass already visited
                    return false;
                }
            }
        }
        // getMethods also lists public interface methods, which the superclass walk above never
        // visits.
        for (Method m : type.getMethods()) {
            if (Modifier.isAbstract(m.getModifiers())) {
                return false; // a public method, e.g. from an interface, with no implementation
            }
        }
        return true;
    }

    private static String key(Method m) {
        // Name plus parameter types, so overloads are told apart; return types are left out of the
        // key.
        return m.getName() + Arrays.toString(m.getParameterTypes());
    }

    private Linkage() {
    }
}
