/*
 * Holds lazily created JsonConfig handles for the rules, roles and kits files, sanitizing each
 * loaded object once on creation and again on every reload. Creation and reload share the class
 * lock, while the plain accessors return the current object after that locked lookup.
 */
package dev.galvimex.slate.server;

import dev.galvimex.slate.core.config.JsonConfig;
import dev.galvimex.slate.server.model.KitBook;
import dev.galvimex.slate.server.model.RoleBook;
import dev.galvimex.slate.server.model.ServerRules;

/** Lazily created handles for the server's rules, roles and kits files. */
public final class ServerConfigs {

    private static JsonConfig<ServerRules> rules;
    private static JsonConfig<RoleBook> roles;
    private static JsonConfig<KitBook> kits;

    public static synchronized JsonConfig<ServerRules> rulesFile() {
        if (rules == null) {
            rules = JsonConfig.of("server", ServerRules.class, ServerRules::new);
            // Sanitizing here means the first reader already sees cleaned values.
            rules.get().sanitize();
        }
        return rules;
    }

    public static synchronized JsonConfig<RoleBook> rolesFile() {
        if (roles == null) {
            // Unlike the other two, roles use RoleBook::defaults rather than a plain constructor
            // as the factory.
            roles = JsonConfig.of("server-roles", RoleBook.class, RoleBook::defaults);
            roles.get().sanitize();
        }
        return roles;
    }

    public static synchronized JsonConfig<KitBook> kitsFile() {
        if (kits == null) {
            kits = JsonConfig.of("server-kits", KitBook.class, KitBook::new);
            kits.get().sanitize();
        }
        return kits;
    }

    public static ServerRules rules() {
        return rulesFile().get();
    }

    public static RoleBook roles() {
        return rolesFile().get();
    }

    public static KitBook kits() {
        return kitsFile().get();
    }

    /** Re-read every server-owned file and sanitize it. */
    public static synchronized void reload() {
        rulesFile().load();
        // The field is read directly because rulesFile() on the previous line has already set it;
        // each load is followed by sanitize, as at creation.
        rules.get().sanitize();
        rolesFile().load();
        roles.get().sanitize();
        kitsFile().load();
        kits.get().sanitize();
    }

    private ServerConfigs() {
    }
}
