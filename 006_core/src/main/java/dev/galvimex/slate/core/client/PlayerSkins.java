package dev.galvimex.slate.core.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.yggdrasil.ProfileResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.class_1068;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_8685;

import org.jetbrains.annotations.Nullable;

/**
 * Skins for player heads by UUID. A look set with {@link #worn} wins; then
 * the tab list of the current server; then, for our own UUID, our own
 * profile; and for the rest with a version 4 UUID, the session server,
 * asked on a background thread so a frame never blocks on the network.
 * Until an answer lands, the default skin for the UUID is shown.
 */
public final class PlayerSkins {
    /** Time one saved-up question takes to come back. */
    private static final long PAUSE_MS = 350L;
    /** Questions that can be saved up and asked in a burst. */
    private static final int AT_ONCE = 8;
    /** The longest the waiting line gets; the oldest drop out first. */
    private static final int MOST_WAITING = 48;

    /** What is known about one UUID. */
    private static final class Account {
        final UUID id;
        /** The default skin, shown until something better is known. */
        final class_8685 fallback;
        /**
         * Touched only from the caller's thread; the asking thread never reads or writes it.
         */
        boolean queued;
        /** The session server's answer, set by the asking thread; empty when it had none. */
        @Nullable
        volatile Optional<GameProfile> answer;
        @Nullable
        Supplier<class_8685> found;

        Account(UUID id, class_8685 fallback) {
            this.id = id;
            this.fallback = fallback;
        }
    }

    /**
     * Plain HashMap: it must only be used from one thread, the one calling of().
     */
    private static final Map<UUID, Account> ACCOUNTS = new HashMap<>();
    /** Waiting to be asked, newest first. */
    private static final LinkedBlockingDeque<Account> WAITING = new LinkedBlockingDeque<>();
    @Nullable
    private static Thread asker;
    @Nullable
    private static volatile Function<UUID, class_8685> worn;

    private PlayerSkins() {}

    /** Sets (or clears) the looks asked first; a null answer from it falls through. */
    public static void worn(@Nullable Function<UUID, class_8685> looks) {
        worn = looks;
    }

    /** The skin for a UUID. */
    public static class_8685 of(UUID id) {
        Function<UUID, class_8685> looks = worn;
        if (looks != null) {
            class_8685 look = looks.apply(id);
            if (look != null) {
                return look;
            }
        }
        class_310 mc = class_310.method_1551();
        class_634 connection = mc.method_1562();
        class_640 info = connection == null ? null : connection.method_2871(id);
        if (info != null) {
            return info.method_52810();
        }
        return account(mc, id);
    }

    private static class_8685 account(class_310 mc, UUID id) {
        Account account = ACCOUNTS.get(id);
        if (account == null) {
            account = new Account(id, class_1068.method_4648(id));
            ACCOUNTS.put(id, account);
            // Our own UUID never goes to the session server; its skin comes from our own profile.
            if (id.equals(mc.method_1548().method_44717())) {
                // Ourselves: our own profile is known already.
                account.found = mc.method_1582().method_52858(mc.method_53462());
            } else if (id.version() != 4) {
                // Not an online-mode UUID: nothing to ask about.
                account.answer = Optional.empty();
            }
        }
        if (account.found == null) {
            Optional<GameProfile> answer = account.answer;
            if (answer == null) {
                // queued keeps the same account from being added again on every frame while it
                // waits.
                if (!account.queued) {
                    queue(account);
                }
                return account.fallback;
            }
            class_8685 fallback = account.fallback;
            // The answer is converted once into found; later calls skip the answer check entirely.
            account.found = answer.isPresent() ? mc.method_1582().method_52858(answer.get()) : () -> fallback;
        }
        return account.found.get();
    }

    private static void queue(Account account) {
        account.queued = true;
        WAITING.addLast(account);
        // Trimming drops from the front, the oldest additions; their queued flag is cleared so a
        // later of() call can queue them again.
        while (WAITING.size() > MOST_WAITING) {
            Account passed = WAITING.pollFirst();
            if (passed != null) {
                passed.queued = false;
            }
        }
        // Only one asking thread is ever started; it is a daemon so it does not keep the game from
        // exiting.
        if (asker == null) {
            asker = new Thread(PlayerSkins::ask, "slate-skins");
            asker.setDaemon(true);
            asker.start();
        }
    }

    private static void ask() {
        class_310 mc = class_310.method_1551();
        // A token bucket: one question per PAUSE_MS, up to AT_ONCE saved up.
        double saved = AT_ONCE;
        long counted = System.currentTimeMillis();
        try {
            for (;;) {
                // takeLast serves the newest request first, so heads on screen now get priority
                // over stale ones.
                Account account = WAITING.takeLast();
                long now = System.currentTimeMillis();
                // Example: with saved = 0.2 and 175 ms since the last count, saved becomes 0.2 +
                // 0.5 = 0.7; then the thread sleeps ceil(0.3 * 350) = 105 ms.
                saved = Math.min(AT_ONCE, saved + (now - counted) / (double) PAUSE_MS);
                counted = now;
                if (saved < 1.0) {
                    Thread.sleep((long) Math.ceil((1.0 - saved) * PAUSE_MS));
                    // After sleeping, exactly one token is credited and the clock restarts, so
                    // time spent asleep is not counted twice.
                    counted = System.currentTimeMillis();
                    saved = 1.0;
                }
                saved -= 1.0;
                Optional<GameProfile> answer = Optional.empty();
                try {
                    ProfileResult result = mc.method_1495().fetchProfile(account.id, false);
                    if (result != null) {
                        answer = Optional.of(result.profile());
                    }
                } catch (RuntimeException e) {
                    // A failed lookup counts as no answer: the default skin stays.
                }
                // A failed or empty lookup is stored as empty, so that UUID is never asked again
                // and keeps its default skin.
                account.answer = answer;
            }
        } catch (InterruptedException shutdown) {
            // The interrupt flag is restored before the thread ends; asker stays set, so no new
            // thread will be started.
            Thread.currentThread().interrupt();
        }
    }
}
