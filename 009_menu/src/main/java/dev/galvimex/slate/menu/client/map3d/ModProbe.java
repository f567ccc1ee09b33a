package dev.galvimex.slate.menu.client.map3d;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks that another mod's classes and members are where this code expects them, before anything of that mod is
 * touched. Each row names a class (as {@code xaero/map/MapProcessor}) and then members of it, fields or methods,
 * looked up by name on the class and its supertypes.
 */
final class ModProbe {

    private ModProbe() {}

    /** The names not found, as {@code Class} or {@code Class.member}; empty when everything is there. */
    static List<String> missing(String[][] rows) {
        List<String> out = new ArrayList<>();
        ClassLoader loader = ModProbe.class.getClassLoader();
        for (String[] row : rows) {
            // Rows are written with slashes and turned into the dotted name that forName takes.
            String name = row[0].replace('/', '.');
            Class<?> type;
            try {
                // Not initialised: probing must not run the other mod's static code.
                type = Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                // A class that is there but fails to link counts as missing, and its members are
                // then not checked.
                out.add(name);
                continue;
            }
            // Members start at index 1, so a row holding only a class name checks just the class.
            for (int i = 1; i < row.length; i++) {
                if (!has(type, row[i])) out.add(name + "." + row[i]);
            }
        }
        return out;
    }

    /**
     * Matches by name alone, so any overload or field of that name counts. Declared members are
     * searched up the superclass chain, private ones included. Only the interfaces the class
     * itself names are asked, and only for their public methods.
     */
    private static boolean has(Class<?> type, String member) {
        try {
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) if (m.getName().equals(member)) return true;
                for (Field f : c.getDeclaredFields()) if (f.getName().equals(member)) return true;
            }
            for (Class<?> i : type.getInterfaces()) {
                for (Method m : i.getMethods()) if (m.getName().equals(member)) return true;
            }
        } catch (LinkageError e) {
            // A member whose types cannot be loaded cannot be used either.
            return false;
        }
        return false;
    }
}
