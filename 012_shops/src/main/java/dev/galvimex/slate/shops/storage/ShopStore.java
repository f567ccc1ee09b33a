package dev.galvimex.slate.shops.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.galvimex.slate.shops.SlateShops;
import dev.galvimex.slate.shops.model.Shop;
import dev.galvimex.slate.shops.model.Wallet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** Shops and wallets, kept in shops.json and wallets.json. A missing file gives an empty start; a file that exists but cannot be read stops all saving until the next start. */
public final class ShopStore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final @Nullable Path dir;

    private static final class ShopsFile {
        int version = 1;
        List<Shop> shops = new ArrayList<>();
    }

    private static final class WalletsFile {
        int version = 1;
        Map<String, Wallet> wallets = new LinkedHashMap<>();
    }

    private final Map<String, Shop> shops = new LinkedHashMap<>();
    private final Map<UUID, Wallet> wallets = new HashMap<>();
    private boolean dirty;
    /** Set when a file exists but cannot be read; nothing is saved afterwards. */
    private boolean unavailable;

    public ShopStore(final @Nullable Path dir) { this.dir = dir; }

    public boolean unavailable() { return unavailable; }
    public Collection<Shop> shops() { return shops.values(); }
    /**
     * The lookup is lower-cased with the root locale, so it finds only shops whose stored id is
     * already lower case.
     */
    public @Nullable Shop shop(final @Nullable String id) { return id == null ? null : shops.get(id.toLowerCase(Locale.ROOT)); }

    public void put(final Shop shop) { shops.put(shop.id, shop); touch(); }
    public void remove(final Shop shop) { shops.remove(shop.id); touch(); }

    /** The shop owned by this owner, or null. */
    public @Nullable Shop shopOf(final @Nullable UUID owner) {
        if (owner == null) return null;
        // Returns the first match in insertion order when more than one shop claims the owner.
        for (Shop s : shops.values()) if (s.ownedBy(owner)) return s;
        return null;
    }

    /**
     * Returns the live map; changes made through it do not set dirty unless touch is called.
     */
    public Map<UUID, Wallet> wallets() { return wallets; }
    public @Nullable Wallet wallet(final @Nullable UUID id) { return id == null ? null : wallets.get(id); }

    public @Nullable UUID byName(final String name) {
        // A linear scan of a HashMap, so when two wallets share a name the one returned has no
        // fixed order.
        for (Map.Entry<UUID, Wallet> e : wallets.entrySet()) if (e.getValue().name.equalsIgnoreCase(name)) return e.getKey();
        return null;
    }

    public void touch() { dirty = true; }
    public boolean dirty() { return dirty; }

    /** Pulls both files into memory, skipping empty or duplicate shop ids and wallet keys that are not UUIDs. */
    public void load() {
        shops.clear();
        wallets.clear();
        if (dir == null) return;

        ShopsFile shopsFile = read(dir.resolve("shops.json"), ShopsFile.class);
        if (shopsFile != null && shopsFile.shops != null) {
            for (Shop s : shopsFile.shops) {
                if (s == null) continue;
                s.sanitize();
                // Keeps the first shop with a given id and drops later ones; a shop whose id is
                // empty after sanitize is skipped.
                if (!s.id.isEmpty() && !shops.containsKey(s.id)) shops.put(s.id, s);
            }
        }

        WalletsFile walletsFile = read(dir.resolve("wallets.json"), WalletsFile.class);
        if (walletsFile != null && walletsFile.wallets != null) {
            for (Map.Entry<String, Wallet> e : walletsFile.wallets.entrySet()) {
                if (e.getValue() == null) continue;
                try {
                    Wallet w = e.getValue();
                    w.sanitize();
                    // A key that is not a UUID throws here and the entry is dropped; a later key
                    // that parses to the same UUID replaces the earlier wallet.
                    wallets.put(UUID.fromString(e.getKey()), w);
                } catch (IllegalArgumentException ignored) { /* key is not a UUID */ }
            }
        }

        // Loading counts as a clean state even if entries were skipped, so the pruned form is
        // written only after the next change.
        dirty = false;
        SlateShops.LOGGER.info("[Slate Shops] {} shops, {} wallets", shops.size(), wallets.size());
    }

    private @Nullable <T> T read(final Path file, final Class<T> type) {
        final String text;
        try {
            text = Files.readString(file, StandardCharsets.UTF_8);
        } catch (NoSuchFileException missing) {
            return null; // Nothing saved yet.
        } catch (IOException broken) {
            // Only a file that exists and fails to read blocks saving, because writing then would
            // replace data that might still be intact.
            unavailable = true;
            SlateShops.LOGGER.error("[Slate Shops] {} is there and cannot be read ({}): the shops stand still until the server starts again with it readable", file, broken.toString());
            return null;
        }
        try {
            final T value = GSON.fromJson(text, type);
            if (value != null) return value;
        } catch (JsonParseException broken) {
            SlateShops.LOGGER.error("[Slate Shops] {} is spoilt: {}", file, broken.toString());
        }
        // Reached on a parse error or when the text parses to null, such as an empty file; the
        // file is copied aside but unavailable stays false, so the next save overwrites it with
        // whatever loaded.
        setAside(file);
        return null;
    }

    /** Copies a spoilt file to the first free ".broken" name so it is kept when the store is saved again. */
    private static void setAside(final Path file) {
        try {
            Path aside = file.resolveSibling(file.getFileName() + ".broken");
            int i = 2;
            while (Files.exists(aside)) aside = file.resolveSibling(file.getFileName() + ".broken." + i++);
            Files.copy(file, aside);
            SlateShops.LOGGER.error("[Slate Shops] kept as {}; going on without it", aside.getFileName());
        } catch (IOException broken) {
            SlateShops.LOGGER.error("[Slate Shops] could not copy {} aside: {}", file, broken.toString());
        }
    }

    /** Writes both files through the saver when there is a directory, no unreadable file, and unsaved changes. */
    public void save(final Saver saver) {
        // A store with no directory never writes, and an unreadable file blocks every later save
        // until the next start.
        if (dir == null || unavailable || !dirty) return;
        ShopsFile shopsFile = new ShopsFile();
        shopsFile.shops.addAll(shops.values());
        WalletsFile walletsFile = new WalletsFile();
        for (Map.Entry<UUID, Wallet> e : wallets.entrySet()) walletsFile.wallets.put(e.getKey().toString(), e.getValue());
        saver.text(dir.resolve("shops.json"), GSON.toJson(shopsFile));
        saver.text(dir.resolve("wallets.json"), GSON.toJson(walletsFile));
        // Cleared once both texts are handed to the saver, whether or not the saver has written
        // them yet.
        dirty = false;
    }
}
