package dev.galvimex.slate.veinminer;

import dev.galvimex.slate.core.gfx.Icon;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * A vein's shape preset: a stable id and an icon.
 */
public enum VeinShape {

    /**
     * Each id is stable and feeds the translation keys and parse(); renaming one breaks saved
     * settings and language entries.
     */
    SHAPELESS("shapeless", Icon.SPARKLE),
    TUNNEL_1X2("tunnel_1x2", Icon.SHAPE_VSLAB),
    TUNNEL_3X3("tunnel_3x3", Icon.SQUARE),
    STAIRCASE("staircase", Icon.SHAPE_STAIRS),
    SQUARE_3X3("square_3x3", Icon.GRID),
    COLUMN("column", Icon.SHAPE_PILLAR);
    
    /**
     * Cached once because values() copies the array on every call.
     */
    private static final VeinShape[] VALUES = values();
    
    private final String id;
    private final Icon icon;
    
    VeinShape(final String id, final Icon icon){
        this.id = id;
        this.icon = icon;
    }
    
    /** The stable name, as accepted by {@link #parse(String, VeinShape)}. */
    public String id(){
        return id;
    }
    
    public Icon icon(){
        return icon;
    }
    
    public Component label(){
        return Component.translatable(SlateVeinminer.MOD_ID + ".shape." + id);
    }
    
    public Component description(){
        return Component.translatable(SlateVeinminer.MOD_ID + ".shape." + id + ".tip");
    }
    
    /** Looks a shape up by ordinal; an out-of-range ordinal falls back to {@link #SHAPELESS}. */
    public static VeinShape byOrdinal(int ordinal){
        // Negative or too-large ordinals, e.g. from a stale or corrupt saved value, yield
        // SHAPELESS instead of throwing.
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : SHAPELESS;
    }
    
    /** Matches an id or enum name, case-insensitively, or returns the fallback. */
    public static VeinShape parse(String s, VeinShape fallback){
        if(s == null) return fallback;
        // ROOT locale keeps lowercase stable, so "TUNNEL_1X2" matches under any default locale.
        String t = s.trim().toLowerCase(Locale.ROOT);
        for(VeinShape v : VALUES){
            if(v.id.equals(t) || v.name().toLowerCase(Locale.ROOT).equals(t)) return v;
        }
        return fallback;
    }
    
    public static VeinShape[] all(){
        // A copy, so callers cannot reorder or overwrite the shared cached array.
        return VALUES.clone();
    }
    
    public static int count(){
        return VALUES.length;
    }
}
