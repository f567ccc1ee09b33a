// Stand-in for Minecraft's GameRules: the world's boolean and whole-number rules, by key, with a visitor over
// every registered rule type.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;

/**
 * Rules live in a static registry of keys and rule types, filled as the constants initialise, and
 * each GameRules instance builds its own values from that registry. Setting or copying a value
 * here only stores it and ignores the server argument. In Minecraft, a change also runs the rule's
 * change callback.
 */
public class GameRules {
    /**
     * The registry keeps registration order, so the visitor walks the rules in declaration order
     * here; Minecraft keeps them sorted by id.
     */
    private static final Map<Key<?>, Type<?>> TYPES = new LinkedHashMap<>();

    public static final Key<BooleanValue> RULE_DOFIRETICK = bool("doFireTick", Category.UPDATES, true);
    public static final Key<BooleanValue> RULE_MOBGRIEFING = bool("mobGriefing", Category.MOBS, true);
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = bool("keepInventory", Category.PLAYER, false);
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = bool("doMobSpawning", Category.SPAWNING, true);
    public static final Key<BooleanValue> RULE_DAYLIGHT = bool("doDaylightCycle", Category.UPDATES, true);
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = bool("doWeatherCycle", Category.UPDATES, true);
    public static final Key<BooleanValue> RULE_ANNOUNCE_ADVANCEMENTS = bool("announceAdvancements", Category.CHAT, true);
    public static final Key<BooleanValue> RULE_SHOWDEATHMESSAGES = bool("showDeathMessages", Category.CHAT, true);
    public static final Key<IntegerValue> RULE_RANDOMTICKING = integer("randomTickSpeed", Category.UPDATES, 3);
    public static final Key<IntegerValue> RULE_SPAWN_RADIUS = integer("spawnRadius", Category.PLAYER, 10);
    public static final Key<IntegerValue> RULE_PLAYERS_SLEEPING_PERCENTAGE = integer("playersSleepingPercentage", Category.PLAYER, 100);
    public static final Key<BooleanValue> RULE_LOGADMINCOMMANDS = bool("logAdminCommands", Category.CHAT, true);
    public static final Key<BooleanValue> RULE_SENDCOMMANDFEEDBACK = bool("sendCommandFeedback", Category.CHAT, true);
    public static final Key<BooleanValue> RULE_COMMANDBLOCKOUTPUT = bool("commandBlockOutput", Category.CHAT, true);
    public static final Key<BooleanValue> RULE_NATURAL_REGENERATION = bool("naturalRegeneration", Category.PLAYER, true);
    public static final Key<BooleanValue> RULE_DOIMMEDIATERESPAWN = bool("doImmediateRespawn", Category.PLAYER, false);
    public static final Key<BooleanValue> RULE_DROWNING_DAMAGE = bool("drowningDamage", Category.PLAYER, true);
    public static final Key<BooleanValue> RULE_FALL_DAMAGE = bool("fallDamage", Category.PLAYER, true);
    public static final Key<BooleanValue> RULE_FIRE_DAMAGE = bool("fireDamage", Category.PLAYER, true);
    public static final Key<BooleanValue> RULE_FREEZE_DAMAGE = bool("freezeDamage", Category.PLAYER, true);
    public static final Key<BooleanValue> RULE_DOINSOMNIA = bool("doInsomnia", Category.SPAWNING, true);
    public static final Key<BooleanValue> RULE_DO_PATROL_SPAWNING = bool("doPatrolSpawning", Category.SPAWNING, true);
    public static final Key<BooleanValue> RULE_DO_TRADER_SPAWNING = bool("doTraderSpawning", Category.SPAWNING, true);
    public static final Key<BooleanValue> RULE_DO_WARDEN_SPAWNING = bool("doWardenSpawning", Category.SPAWNING, true);
    public static final Key<BooleanValue> RULE_DOMOBLOOT = bool("doMobLoot", Category.DROPS, true);
    public static final Key<BooleanValue> RULE_DOBLOCKDROPS = bool("doTileDrops", Category.DROPS, true);
    public static final Key<BooleanValue> RULE_DOENTITYDROPS = bool("doEntityDrops", Category.DROPS, true);
    public static final Key<BooleanValue> RULE_DISABLE_RAIDS = bool("disableRaids", Category.MOBS, false);
    public static final Key<BooleanValue> RULE_FORGIVE_DEAD_PLAYERS = bool("forgiveDeadPlayers", Category.MOBS, true);
    public static final Key<BooleanValue> RULE_UNIVERSAL_ANGER = bool("universalAnger", Category.MOBS, false);
    public static final Key<BooleanValue> RULE_REDUCEDDEBUGINFO = bool("reducedDebugInfo", Category.MISC, false);
    public static final Key<BooleanValue> RULE_SPECTATORSGENERATECHUNKS = bool("spectatorsGenerateChunks", Category.PLAYER, true);
    public static final Key<BooleanValue> RULE_DO_VINES_SPREAD = bool("doVinesSpread", Category.UPDATES, true);
    public static final Key<IntegerValue> RULE_MAX_ENTITY_CRAMMING = integer("maxEntityCramming", Category.MOBS, 24);
    public static final Key<IntegerValue> RULE_MAX_COMMAND_CHAIN_LENGTH = integer("maxCommandChainLength", Category.MISC, 65536);
    public static final Key<IntegerValue> RULE_SNOW_ACCUMULATION_HEIGHT = integer("snowAccumulationHeight", Category.UPDATES, 1, 0, 8);
    public static final Key<IntegerValue> RULE_SPAWN_CHUNK_RADIUS = integer("spawnChunkRadius", Category.MISC, 2, 0, 32);

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        TYPES.forEach((key, type) -> rules.put(key, type.createRule()));
    }

    private static Key<BooleanValue> bool(String id, Category category, boolean value) {
        Key<BooleanValue> key = new Key<>(id, category);
        TYPES.put(key, new Type<BooleanValue>(t -> new BooleanValue(t, value), Kind.BOOLEAN));
        return key;
    }

    private static Key<IntegerValue> integer(String id, Category category, int value) {
        return integer(id, category, value, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /** A whole-number rule that takes only values from min to max. */
    private static Key<IntegerValue> integer(String id, Category category, int value, int min, int max) {
        Key<IntegerValue> key = new Key<>(id, category);
        TYPES.put(key, new Type<IntegerValue>(t -> new IntegerValue(t, value, min, max), Kind.INTEGER));
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.get(key);
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public int getInt(Key<IntegerValue> key) {
        return getRule(key).get();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void visitGameRuleTypes(GameRuleTypeVisitor visitor) {
        TYPES.forEach((key, type) -> {
            visitor.visit((Key) key, (Type) type);
            if (type.kind == Kind.BOOLEAN) visitor.visitBoolean((Key) key, (Type) type);
            else visitor.visitInteger((Key) key, (Type) type);
        });
    }

    public interface GameRuleTypeVisitor {
        default <T extends Value<T>> void visit(Key<T> key, Type<T> type) {
        }

        default void visitBoolean(Key<BooleanValue> key, Type<BooleanValue> type) {
        }

        default void visitInteger(Key<IntegerValue> key, Type<IntegerValue> type) {
        }
    }

    public enum Category {
        PLAYER("gamerule.category.player"), MOBS("gamerule.category.mobs"), SPAWNING("gamerule.category.spawning"),
        DROPS("gamerule.category.drops"), UPDATES("gamerule.category.updates"), CHAT("gamerule.category.chat"),
        MISC("gamerule.category.misc");

        private final String descriptionId;

        Category(String descriptionId) {
            this.descriptionId = descriptionId;
        }

        public String getDescriptionId() {
            return descriptionId;
        }
    }

    private enum Kind { BOOLEAN, INTEGER }

    /**
     * Keys compare by identity in this stub, while Minecraft's Key compares and hashes by its id.
     */
    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        Key(String id, Category category) {
            this.id = id;
            this.category = category;
        }

        public String getId() {
            return id;
        }

        public String getDescriptionId() {
            return "gamerule." + id;
        }

        public Category getCategory() {
            return category;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public static final class Type<T extends Value<T>> {
        private final Function<Type<T>, T> constructor;
        private final Kind kind;

        Type(Function<Type<T>, T> constructor, Kind kind) {
            this.constructor = constructor;
            this.kind = kind;
        }

        public T createRule() {
            return constructor.apply(this);
        }
    }

    public abstract static class Value<T extends Value<T>> {
        protected final Type<T> type;

        protected Value(Type<T> type) {
            this.type = type;
        }

        public abstract String serialize();

        protected abstract T getSelf();

        public abstract void setFrom(T other, MinecraftServer server);

        @Override
        public String toString() {
            return serialize();
        }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(Type<BooleanValue> type, boolean value) {
            super(type);
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        /**
         * The server is ignored: no change callback runs here, unlike Minecraft.
         */
        public void set(boolean value, MinecraftServer server) {
            this.value = value;
        }

        @Override
        public String serialize() {
            return Boolean.toString(value);
        }

        @Override
        public BooleanValue getSelf() {
            return this;
        }

        @Override
        public void setFrom(BooleanValue other, MinecraftServer server) {
            this.value = other.value;
        }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        private int min = Integer.MIN_VALUE;
        private int max = Integer.MAX_VALUE;

        public IntegerValue(Type<IntegerValue> type, int value) {
            super(type);
            this.value = value;
        }

        IntegerValue(Type<IntegerValue> type, int value, int min, int max) {
            this(type, value);
            this.min = min;
            this.max = max;
        }

        public int get() {
            return value;
        }

        public void set(int value, MinecraftServer server) {
            this.value = value;
        }

        /** Reads a whole number the rule takes; false (value unchanged) when the text is none or out of range. */
        public boolean tryDeserialize(String text) {
            try {
                int read = Integer.parseInt(text.trim());
                if (read < min || read > max) return false;
                value = read;
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        @Override
        public String serialize() {
            return Integer.toString(value);
        }

        @Override
        public IntegerValue getSelf() {
            return this;
        }

        @Override
        public void setFrom(IntegerValue other, MinecraftServer server) {
            this.value = other.value;
        }
    }
}
