// Stand-in for Minecraft's Component: chat text as contents + style + siblings; getString() flattens it.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {

    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    /** A deep copy that can be changed. */
    default MutableComponent copy() {
        // The siblings are copied deeply here, while Minecraft's copy() puts the same sibling
        // components into a new list.
        MutableComponent copy = MutableComponent.create(getContents()).setStyle(getStyle());
        for (Component sibling : getSiblings()) {
            copy.append(sibling.copy());
        }
        return copy;
    }

    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    @Override
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        Optional<T> result = getContents().visit(consumer);
        if (result.isPresent()) return result;
        for (Component sibling : getSiblings()) {
            result = sibling.visit(consumer);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    /** Walks the contents then the siblings, each piece with this style laid over {@code parent}. */
    @Override
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> result = getContents().visit(consumer, style);
        if (result.isPresent()) return result;
        for (Component sibling : getSiblings()) {
            result = sibling.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    /** The characters in order, each with its resolved style. */
    default FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        visit((style, text) -> {
            parts.add(FormattedCharSequence.forward(text, style));
            return Optional.empty();
        }, Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    /** Components as JSON: text or translate (with its arguments), color, bold, italic, and extra siblings. */
    final class Serializer {
        private Serializer() {
        }

        /**
         * The registries argument is ignored here, while Minecraft encodes through a
         * registry-aware codec. This stub writes only text or translate, color, bold, italic and
         * extra, and drops other style fields such as click and hover events.
         */
        public static String toJson(Component component, net.minecraft.core.HolderLookup.Provider registries) {
            return tree(component).toString();
        }

        public static MutableComponent fromJson(String json, net.minecraft.core.HolderLookup.Provider registries) {
            return json == null ? null : read(com.google.gson.JsonParser.parseString(json));
        }

        private static com.google.gson.JsonElement tree(Component c) {
            com.google.gson.JsonObject o = new com.google.gson.JsonObject();
            if (c.getContents() instanceof TranslatableContents t) {
                o.addProperty("translate", t.getKey());
                if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
                if (t.getArgs().length > 0) {
                    com.google.gson.JsonArray with = new com.google.gson.JsonArray();
                    for (Object arg : t.getArgs()) {
                        if (arg instanceof Component part) with.add(tree(part));
                        else with.add(String.valueOf(arg));
                    }
                    o.add("with", with);
                }
            } else {
                StringBuilder text = new StringBuilder();
                c.getContents().visit(piece -> {
                    text.append(piece);
                    return Optional.empty();
                });
                o.addProperty("text", text.toString());
            }
            Style style = c.getStyle();
            if (style.getColor() != null) o.addProperty("color", String.format("#%06X", style.getColor().getValue() & 0xFFFFFF));
            if (style.isBold()) o.addProperty("bold", true);
            if (style.isItalic()) o.addProperty("italic", true);
            if (!c.getSiblings().isEmpty()) {
                com.google.gson.JsonArray extra = new com.google.gson.JsonArray();
                for (Component sibling : c.getSiblings()) extra.add(tree(sibling));
                o.add("extra", extra);
            }
            return o;
        }

        private static MutableComponent read(com.google.gson.JsonElement e) {
            if (e.isJsonPrimitive()) return Component.literal(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent out = Component.empty();
                for (com.google.gson.JsonElement part : e.getAsJsonArray()) out.append(read(part));
                return out;
            }
            com.google.gson.JsonObject o = e.getAsJsonObject();
            MutableComponent out;
            if (o.has("translate")) {
                List<Object> args = new ArrayList<>();
                if (o.has("with")) for (com.google.gson.JsonElement a : o.getAsJsonArray("with")) args.add(read(a));
                out = Component.translatableWithFallback(o.get("translate").getAsString(),
                        o.has("fallback") ? o.get("fallback").getAsString() : null, args.toArray());
            } else {
                // Only translate and text objects are read here, while Minecraft also reads score,
                // selector, keybind and nbt contents.
                out = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
            }
            Style style = Style.EMPTY;
            if (o.has("color")) {
                String color = o.get("color").getAsString();
                net.minecraft.ChatFormatting named = net.minecraft.ChatFormatting.getByName(color);
                style = named != null ? style.withColor(named)
                        : color.startsWith("#") ? style.withColor(Integer.parseInt(color.substring(1), 16)) : style;
            }
            if (o.has("bold")) style = style.withBold(o.get("bold").getAsBoolean());
            if (o.has("italic")) style = style.withItalic(o.get("italic").getAsBoolean());
            out.setStyle(style);
            if (o.has("extra")) for (com.google.gson.JsonElement part : o.getAsJsonArray("extra")) out.append(read(part));
            return out;
        }
    }
}
