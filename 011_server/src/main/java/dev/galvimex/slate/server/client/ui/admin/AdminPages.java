package dev.galvimex.slate.server.client.ui.admin;

import dev.galvimex.slate.core.screen.SidebarPage;
import dev.galvimex.slate.core.screen.SidebarScreen;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * Registro de páginas extra del panel admin. Permite que otros módulos
 * añadan su propia página al sidebar sin acoplar el admin a ellos.
 */
public final class AdminPages {
    /**
     * @param id    identificador de la página
     * @param shown si debe aparecer en el menú
     * @param make  fábrica de la página, recibiendo el screen admin padre
     */
    public record Extra(String id, BooleanSupplier shown,
                        Function<SidebarScreen, SidebarPage> make) {
    }

    /**
     * Copy-on-write lets other modules register pages while the screen iterates the list, without
     * a ConcurrentModificationException.
     */
    private static final List<Extra> EXTRAS = new CopyOnWriteArrayList<>();

    /** Registra una página extra, reemplazando la que tenga el mismo id. */
    public static void add(Extra extra) {
        // Removing first keeps ids unique. The newer registration replaces the old one and moves
        // to the end of the menu order.
        EXTRAS.removeIf(e -> e.id().equals(extra.id()));
        EXTRAS.add(extra);
    }

    /**
     * This returns the live list, not a copy. Later registrations are visible on the next build.
     */
    static List<Extra> all() {
        return EXTRAS;
    }

    static @Nullable Extra get(String id) {
        for (Extra e : EXTRAS) {
            if (e.id().equals(id)) {
                return e;
            }
        }
        return null;
    }

    private AdminPages() {
    }
}
