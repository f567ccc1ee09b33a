/*
 * Bridges the team state onto installed map mods. init and register queue bridges in WAITING, and
 * tick, run at the end of each client tick, moves a bridge to ATTACHED once its attach call
 * succeeds. Team events only record what went stale: dimensions in STALE, the look in looksStale,
 * pings in PINGS. tick then turns these into claim, mark and ping calls on every attached bridge.
 * Any bridge that throws goes through fail, which drops it from both lists and calls its abandon.
 */
package dev.galvimex.slate.teams.compat;

import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.TeamsConfig;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.compat.xaero.XaeroBridge;
import dev.galvimex.slate.teams.compat.xaero.XaeroMinimapBridge;
import dev.galvimex.slate.teams.compat.xaero.XaeroWorldMapBridge;
import dev.galvimex.slate.teams.model.PingData;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_634;

import org.jetbrains.annotations.Nullable;

public final class TeamsCompat {
   /**
    * Copy-on-write lists: tick removes from WAITING while looping over it, and the loop keeps
    * running over the snapshot taken when it began.
    */
   private static final List<MapBridge> WAITING = new CopyOnWriteArrayList<>();
   private static final List<MapBridge> ATTACHED = new CopyOnWriteArrayList<>();
   /**
    * Guarded by the synchronized listen so the event listeners are registered once, however many
    * times init and register run.
    */
   private static boolean listening;
   /**
    * STALE holds dimensions whose land must be rebuilt on the next tick; SEEN keeps every
    * dimension that ever reported a claims change, so dimensions() can mark them stale again
    * later.
    */
   private static final Set<String> STALE = new HashSet<>();
   private static final Set<String> SEEN = new HashSet<>();
   private static boolean looksStale = true;
   private static boolean shownLand;
   /**
    * NaN never equals any double, so the first land() call always counts as a config change and
    * sets looksStale.
    */
   private static double shownOpacity = Double.NaN;
   /**
    * Pings queue here from the event and reach the bridges on the following tick.
    */
   private static final List<PingData> PINGS = new ArrayList<>();
   @Nullable
   private static class_634 connection;

   public static void init() {
      SlatePlatform p = SlatePlatform.get();
      if (p.isModLoaded("xaeroworldmap")) {
         add("xaeroworldmap", Xaero::worldMap);
      }

      if (p.isModLoaded("xaerominimap") || p.isModLoaded("xaerobetterpvp")) {
         add("xaerominimap", Xaero::minimap);
      }

      TeamsMaps.init();
      listen();
   }

   public static void register(MapBridge bridge) {
      WAITING.add(bridge);
      listen();
   }

   private static synchronized void listen() {
      if (!listening) {
         listening = true;
         TeamsState.CLAIMS_CHANGED.register(dim -> {
            STALE.add(dim);
            SEEN.add(dim);
         });
         TeamsState.DIRECTORY_CHANGED.register(() -> looksStale = true);
         TeamsState.TEAM_CHANGED.register(() -> looksStale = true);
         TeamsState.PING.register(PINGS::add);
         SlateEvents.CLIENT_LEFT_SERVER.register(() -> {
            MapMarks.clear();
            looksStale = true;
            STALE.addAll(dimensions());
         });
         SlateEvents.CLIENT_TICK_END.register(TeamsCompat::tick);
         MapDev.init();
      }
   }

   /**
    * The supplier is called inside the try, so a bridge whose construction throws is logged and
    * never queued.
    */
   private static void add(String id, Supplier<MapBridge> make) {
      try {
         WAITING.add(make.get());
      } catch (Throwable t) {
         SlateTeams.LOGGER.warn("[Slate Teams] {} is installed but not as this version knows it; teams are not shown on its map ({})", new Object[]{id, t.toString()});
      }
   }

   /**
    * Order matters: bridges attach first, then the connection check, then land(), so a bridge
    * attached this tick still gets this tick's changes.
    */
   private static void tick() {
      List<MapBridge> fresh = null;

      for (MapBridge bridge : WAITING) {
         try {
            if (!bridge.attach()) {
               continue;
            }

            WAITING.remove(bridge);
            ATTACHED.add(bridge);
            if (fresh == null) {
               fresh = new ArrayList<>();
            }

            fresh.add(bridge);
            SlateTeams.LOGGER.info("[Slate Teams] showing teams on {}", bridge.id());
         } catch (Throwable t) {
            fail(bridge, t);
         }
      }

      TeamsMaps.tick();
      // A new (or lost) connection makes every known dimension's land stale.
      class_634 now = class_310.method_1551().method_1562();
      if (now != connection) {
         connection = now;
         looksStale = true;
         STALE.addAll(dimensions());
      }

      // With no bridges, land() still runs so STALE is emptied and the config is tracked, and
      // queued pings are dropped.
      if (WAITING.isEmpty() && ATTACHED.isEmpty()) {
         land();
         PINGS.clear();
      } else {
         boolean marks = MapMarks.update();
         Map<String, LongSet> land = land();

         for (Map.Entry<String, LongSet> e : land.entrySet()) {
            each(b -> b.claimsChanged(e.getKey(), e.getValue()));
         }

         if (marks) {
            each(MapBridge::marksChanged);
         }

         // Bridges attached this tick get the full state once.
         if (fresh != null) {
            for (MapBridge bridge : fresh) {
               // An earlier each() call this tick may already have failed this bridge, so it is
               // checked before sending the full state.
               if (ATTACHED.contains(bridge)) {
                  try {
                     for (String dim : MapClaims.dimensions()) {
                        // A fresh bridge gets null for each dimension instead of a changed-chunk
                        // set.
                        bridge.claimsChanged(dim, null);
                     }

                     bridge.marksChanged();
                  } catch (Throwable t) {
                     fail(bridge, t);
                  }
               }
            }
         }

         if (!PINGS.isEmpty()) {
            // The queue is copied and cleared before delivery, so a ping queued while bridges run
            // waits for the next tick.
            List<PingData> pings = List.copyOf(PINGS);
            PINGS.clear();

            for (PingData ping : pings) {
               each(b -> b.ping(ping));
            }
         }

         each(MapBridge::tick);
      }
   }

   /**
    * Returns the rebuilt land per dimension and empties STALE. A change to the shown-land flag or
    * to the opacity marks the look stale. A stale look marks every known dimension only when
    * MapClaims.looksChanged() reports a change.
    */
   private static Map<String, LongSet> land() {
      TeamsConfig cfg = TeamsConfig.get();
      if (cfg.mapClaims != shownLand || cfg.mapClaimOpacity != shownOpacity) {
         shownLand = cfg.mapClaims;
         shownOpacity = cfg.mapClaimOpacity;
         looksStale = true;
      }

      if (looksStale) {
         looksStale = false;
         if (MapClaims.looksChanged()) {
            STALE.addAll(dimensions());
         }
      }

      if (STALE.isEmpty()) {
         return Map.of();
      } else {
         Map<String, LongSet> changed = MapClaims.rebuild(List.copyOf(STALE));
         STALE.clear();
         return changed;
      }
   }

   /**
    * Collects the dimensions known from SEEN, MapClaims and the current dimension, plus the
    * identifier string of each level key the current connection lists, if there is one.
    */
   private static Set<String> dimensions() {
      Set<String> all = new HashSet<>(SEEN);
      all.addAll(MapClaims.dimensions());
      all.add(TeamsState.currentDimension());
      class_634 connection = class_310.method_1551().method_1562();
      if (connection != null) {
         for (class_5321<class_1937> level : connection.method_29356()) {
            all.add(level.method_29177().toString());
         }
      }

      return all;
   }

   private static void each(Consumer<MapBridge> call) {
      for (MapBridge bridge : ATTACHED) {
         try {
            call.accept(bridge);
         } catch (Throwable t) {
            fail(bridge, t);
         }
      }
   }

   /**
    * The bridge leaves both lists before abandon is called, and errors from abandon are ignored,
    * so a failed bridge is not retried.
    */
   private static void fail(MapBridge bridge, Throwable t) {
      WAITING.remove(bridge);
      ATTACHED.remove(bridge);
      SlateTeams.LOGGER
         .warn("[Slate Teams] {} has changed since this version was made; teams are no longer shown on its map ({})", new Object[]{bridge.id(), t.toString()});

      try {
         bridge.abandon();
      } catch (Throwable ignored) {
      }
   }

   @Nullable
   static MapBridge bridge(String id) {
      for (MapBridge b : ATTACHED) {
         if (b.id().equals(id)) {
            return b;
         }
      }

      for (MapBridge b : WAITING) {
         if (b.id().equals(id)) {
            return b;
         }
      }

      return null;
   }

   /**
    * Builds a single line such as "3 marks, land in [...]; id: holds; other: waiting for its mod".
    */
   static String describe() {
      StringBuilder out = new StringBuilder();
      out.append(MapMarks.marks().size()).append(" marks, land in ").append(MapClaims.dimensions());

      for (MapBridge b : ATTACHED) {
         String holds = b.describe();
         out.append("; ").append(b.id()).append(holds.isEmpty() ? " (draws what there is)" : ": " + holds);
      }

      for (MapBridge b : WAITING) {
         out.append("; ").append(b.id()).append(": waiting for its mod");
      }

      return out.toString();
   }

   /**
    * Acts only when the bridge with this id is a XaeroBridge; unlike fail, a throw here is only
    * logged and the bridge stays in its list.
    */
   public static void xaeroHighlighters(String id, Object registry) {
      MapBridge bridge = bridge(id);
      if (bridge instanceof XaeroBridge xaero) {
         try {
            xaero.highlighters(registry);
         } catch (Throwable t) {
            SlateTeams.LOGGER
               .warn("[Slate Teams] {} has changed since this version was made; land is not shown on its map ({})", new Object[]{id, t.toString()});
         }
      }
   }

   private TeamsCompat() {
   }

   /**
    * Each bridge is built only when add calls its supplier, inside add's try.
    */
   private static final class Xaero {
      static MapBridge worldMap() {
         return new XaeroWorldMapBridge();
      }

      static MapBridge minimap() {
         return new XaeroMinimapBridge();
      }
   }
}
