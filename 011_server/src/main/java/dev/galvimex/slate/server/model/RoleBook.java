/*
 * Keeps the server's roles in one list and puts it into shape in sanitize. Sanitize drops roles
 * with no id, cleans each remaining one, re-adds the default role if it is missing, and sorts the
 * list by priority. defaults() builds a starting book and hands it to that same sanitize. get
 * finds a role by its id.
 */
package dev.galvimex.slate.server.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/** The whole set of roles, highest priority first. */
public final class RoleBook {

    /**
     * Once sanitize has run, the list is ordered from highest priority to lowest.
     */
    public List<Role> roles = new ArrayList<>();

    /** The roles a fresh install starts with: player, moderator and admin. */
    public static RoleBook defaults() {
        RoleBook book = new RoleBook();

        Role everyone = new Role();
        everyone.id = Role.DEFAULT;
        everyone.name = "Player";
        everyone.color = 0xAAAAAA;
        everyone.priority = 0;
        everyone.everyone = true;
        book.roles.add(everyone);

        Role moderator = new Role();
        moderator.id = Role.MODERATOR;
        moderator.name = "Moderator";
        moderator.color = 0x55C8E8;
        moderator.prefix = "Mod";
        moderator.priority = 50;
        moderator.inherits.add(Role.DEFAULT);
        moderator.allow.add("slate_server.mod.*");
        moderator.allow.add("slate_server.admin.menu");
        moderator.allow.add("slate_server.admin.dashboard");
        moderator.allow.add("slate_server.admin.players");
        moderator.allow.add("slate_server.home.others");
        moderator.allow.add("slate_server.enderchest.use");
        moderator.allow.add("slate_server.workbench.use");
        moderator.allow.add("slate_server.maintenance.bypass");
        // Moderators get the mod tools, but not permanent bans, inventory editing or exemption.
        moderator.deny.add("slate_server.mod.ban.permanent");
        moderator.deny.add("slate_server.mod.invsee.edit");
        moderator.deny.add("slate_server.mod.exempt");
        moderator.numbers.put("slate_server.homes.max", 10);
        moderator.numbers.put("slate_server.tp.warmup", 0);
        moderator.numbers.put("slate_server.tp.cooldown", 0);
        book.roles.add(moderator);

        Role admin = new Role();
        admin.id = Role.ADMIN;
        admin.name = "Admin";
        admin.color = 0xE8553A;
        admin.prefix = "Admin";
        admin.priority = 100;
        admin.inherits.add(Role.MODERATOR);
        // "*" matches every node through Role.matches. The admin role itself has no deny entries.
        admin.allow.add("*");
        admin.numbers.put("slate_server.homes.max", 50);
        admin.numbers.put("slate_server.rtp.cooldown", 0);
        book.roles.add(admin);

        // The roles are added lowest priority first, and sanitize reorders them to admin (100),
        // moderator (50), default (0).
        return book.sanitize();
    }

    public @Nullable Role get(String id) {
        // The id match is exact and case-sensitive. If two roles share an id, the first one in
        // list order is returned.
        for (Role r : roles) if (r.id.equals(id)) return r;
        return null;
    }

    public RoleBook sanitize() {
        if (roles == null) roles = new ArrayList<>();
        // Roles without a usable id are dropped here, before Role.sanitize would turn a null id
        // into an empty string.
        roles.removeIf(r -> r == null || r.id == null || r.id.isBlank());
        for (Role r : roles) r.sanitize();
        // The default role is not optional. A book without it gets it re-added.
        if (get(Role.DEFAULT) == null) {
            Role everyone = new Role();
            everyone.id = Role.DEFAULT;
            everyone.name = "Player";
            everyone.everyone = true;
            roles.add(everyone);
        }
        // Sorting in reverse puts 100 before 50 before 0. List.sort is stable, so roles with equal
        // priority keep their current order.
        roles.sort(Comparator.<Role>comparingInt(r -> r.priority).reversed());
        return this;
    }
}
