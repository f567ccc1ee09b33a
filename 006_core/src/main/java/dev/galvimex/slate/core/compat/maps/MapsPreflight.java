package dev.galvimex.slate.core.compat.maps;

import dev.galvimex.slate.core.Slate;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Checks, once, that the classes and members of Xaero's maps that this package uses are present, and logs what is missing.
 *
 * <p>It checks existence and nothing more: a version that behaves differently while every member is still there is not caught.
 */
final class MapsPreflight {
  /** The versions written against; only printed in the warning. */
  private static final String WRITTEN_AGAINST = "World Map 1.44, Minimap 26.4";

  /** Class (internal name) first, then the member names expected on it. */
  private static final String[][] WORLD_MAP = {
      {"xaero/map/gui/GuiMap", "getRightClickOptions", "rightClickX", "rightClickY", "rightClickZ", "rightClickDim", "mapTileSelection"},
      {"xaero/map/gui/MapTileSelection", "getLeft", "getRight", "getTop", "getBottom"},
      {"xaero/map/gui/dropdown/rightclick/RightClickOption", "onAction", "getDisplayName", "isActive"},
      {"xaero/map/WorldMap", "mapElementRenderHandler"},
      {"xaero/map/element/MapElementRenderHandler", "add"},
      {"xaero/map/element/render/ElementRenderer", "renderElement", "shouldRender"},
      {"xaero/map/element/render/ElementReader", "getRightClickOptions", "isHoveredOnMap"},
  };

  private static final String[][] MINIMAP = {
      {"xaero/hud/minimap/Minimap", "getOverMapRendererHandler", "getWorldRendererHandler"},
      {"xaero/hud/minimap/element/render/MinimapElementRendererHandler", "add"},
      {"xaero/hud/minimap/element/render/MinimapElementRenderer", "renderElement", "shouldRender"},
      {"xaero/hud/minimap/element/render/MinimapElementRenderLocation", "OVER_MINIMAP", "IN_WORLD"},
  };

  private MapsPreflight() {
  }

  static void run(final boolean worldMap, final boolean minimap) {
    // Any failure, including a missing ASM, ends as a debug line, so preflight never stops
    // startup.
    try {
      final var missing = missing(worldMap, minimap);
      if(missing.isEmpty())
        return;
      Slate.LOGGER.warn("[Slate] Xaero's maps here are not the versions Slate's places were written against ({}): there is no {}. "
          + "What hangs on that is left out.", WRITTEN_AGAINST, String.join(", ", missing));
    } catch(final Throwable t) {
      Slate.LOGGER.debug("[Slate] could not look through Xaero's classes: {}", t.toString());
    }
  }

  static List<String> missing(final boolean worldMap, final boolean minimap) throws Exception {
    final var out = new ArrayList<String>();
    if(worldMap)
      missing(WORLD_MAP, out);
    if(minimap)
      missing(MINIMAP, out);
    return out;
  }

  private static void missing(final String[][] expected, final List<String> out) throws Exception {
    for(final var entry : expected) {
      // "xaero/map/gui/GuiMap" is reported as "GuiMap"; a missing class is reported once, without
      // its members.
      final var simple = entry[0].substring(entry[0].lastIndexOf('/') + 1);
      final var members = members(entry[0]);
      if(members == null)
        out.add("class " + simple);
      else for(int i = 1; i < entry.length; i++)
        if(!members.contains(entry[i]))
          out.add(simple + "." + entry[i]);
    }
  }

  /** The method and field names a class declares, or null when the class is not there at all. */
  private static Set<String> members(final String name) throws Exception {
    // Reads the class file as a resource without loading the class, so nothing in it is
    // initialised; only declared members are seen, not inherited ones.
    try(final InputStream in = MapsPreflight.class.getClassLoader().getResourceAsStream(name + ".class")) {
      if(in == null)
        return null;
      final var names = new HashSet<String>();
      new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
        @Override
        public MethodVisitor visitMethod(final int access, final String method, final String descriptor, final String signature, final String[] exceptions) {
          names.add(method);
          return null;
        }

        @Override
        public FieldVisitor visitField(final int access, final String field, final String descriptor, final String signature, final Object value) {
          names.add(field);
          return null;
        }
      }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
      return names;
    }
  }
}
