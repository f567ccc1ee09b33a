/*
 * Supplies team data to the shared map services: land areas by chunk, the team home as a map
 * point, and context actions for a clicked spot or a selected area. TeamsCompat.init registers the
 * single instance with MapAreas, MapSpots and MapPoints, and TeamsCompat.tick calls refresh each
 * tick to keep the home point current. Actions only check limits, reach and permissions against
 * TeamsState and ServerInfo, then hand the work to TeamActions. told turns the server's reply into
 * a toast.
 */
package dev.galvimex.slate.teams.compat;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.map.MapAction;
import dev.galvimex.slate.core.map.MapAreas;
import dev.galvimex.slate.core.map.MapPoint;
import dev.galvimex.slate.core.map.MapPoints;
import dev.galvimex.slate.core.map.MapSpots;
import dev.galvimex.slate.core.widget.SlateModal;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.teams.client.TeamActions;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.model.Permission;
import dev.galvimex.slate.teams.model.ServerInfo;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.net.TeamsNet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_1923;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;

final class TeamsMaps implements MapAreas.Provider, MapSpots.Provider, MapPoints.Provider {
   private static final String GROUP = "team";
   private static final String HOME_ID = "team:home";
   private static final double HERE = 8.0;
   private static final int MAX_SELECTION = 4096;
   /**
    * The colour of a newly constructed default Waypoint, used for every waypoint added from the
    * map.
    */
   private static final int WAYPOINT_RGB = new TeamData.Waypoint().color;
   private List<MapPoint> points = List.of();
   @Nullable
   private TeamData seenTeam;
   /**
    * seen starts false so the first refresh builds the points even when there is no team, because
    * a null team equals the null seenTeam.
    */
   private boolean seen;
   private static final TeamsMaps INSTANCE = new TeamsMaps();

   static void init() {
      MapAreas.register(INSTANCE);
      MapSpots.register(INSTANCE);
      MapPoints.register(INSTANCE);
   }

   static void tick() {
      INSTANCE.refresh();
   }

   public String id() {
      return "slate_teams";
   }

   private static class_2561 t(String key, Object... args) {
      return class_2561.method_43469("slate_teams.map." + key, args);
   }

   // Without a team the land is the player's own, which has its own wording.
   private static String ofLand(String key) {
      return TeamsState.hasTeam() ? key : key + ".own";
   }

   @Nullable
   public MapAreas.Area at(String dimension, int chunkX, int chunkZ) {
      // Returns null for a chunk no team holds.
      MapClaims.Team team = MapClaims.of(dimension).at(chunkX, chunkZ);
      return team == null ? null : team.area;
   }

   public long revision(String dimension) {
      return MapClaims.revision(dimension);
   }

   public List<MapPoint> points() {
      return this.points;
   }

   private void refresh() {
      TeamData team = TeamsState.team();
      // The team is compared by identity, so any new TeamData object rebuilds the point list.
      // MapPoints.changed fires only when the rebuilt list differs by equals.
      if (!this.seen || team != this.seenTeam) {
         this.seen = true;
         this.seenTeam = team;
         TeamData.Place home = team == null ? null : team.home;
         List<MapPoint> next = home == null
            ? List.of()
            : List.of(
               new MapPoint("team:home", "team", t("home"), home.dimension, home.x, home.y, home.z, team.color & 16777215, Icon.HOME, null)
            );
         if (!next.equals(this.points)) {
            this.points = next;
            MapPoints.changed();
         }
      }
   }

   public class_2561 groupName(String group) {
      return t("group");
   }

   public List<MapAction> actions(MapPoint point) {
      // Only the team-home point gets actions, and only while the player is in a team.
      if ("team:home".equals(point.id()) && TeamsState.hasTeam()) {
         List<MapAction> out = new ArrayList<>();
         MapAction go = MapAction.of("teleport", t("home.teleport"), Icon.SEND, () -> {
            TeamActions.goHome();
            // Closes the open screen after asking to go home.
            class_310.method_1551().method_1507(null);
         });
         // When the server turns home teleport off, the action is still listed but disabled, with
         // the reason.
         out.add(TeamsState.info().homeTeleport ? go : go.disabled(t("home.teleport.off")));
         if (TeamsState.may(Permission.HOME)) {
            out.add(
               MapAction.danger(
                  "delete",
                  t("home.clear"),
                  Icon.TRASH,
                  () -> SlateModal.confirmDanger(t("home.clear.title"), t("home.clear.body"), t("home.clear"), TeamActions::clearHome)
               )
            );
         }

         return out;
      } else {
         return List.of();
      }
   }

   /**
    * Builds the menu for one clicked chunk. Claim actions appear only where claimable allows. A
    * free chunk offers claim. A chunk of the player's own land offers force-load or unload plus
    * unclaim. A chunk held by another team offers nothing. Home, waypoint and ping are added only
    * with a team.
    */
   public List<MapAction> at(MapSpots.Spot spot) {
      TeamData team = TeamsState.team();
      TeamData land = TeamsState.land();
      if (TeamsState.available() && (team != null || land != null || TeamsState.soloLand())) {
         ServerInfo info = TeamsState.info();
         String dimension = spot.dimension();
         List<MapAction> out = new ArrayList<>();
         if (claimable(info, dimension)) {
            long chunk = class_1923.method_8331(spot.chunkX(), spot.chunkZ());
            TeamsState.Claim claim = TeamsState.claimAt(dimension, spot.chunkX(), spot.chunkZ());
            if (claim == null) {
               MapAction take = MapAction.of("claim", t("spot.claim"), Icon.PLUS, () -> TeamActions.claim(dimension, List.of(chunk), told("claim", 1)));
               Reach reach = Reach.of(info, dimension);
               // The claim limit is checked before reach. For example, with maxClaims 10 and 10
               // chunks held, claim is disabled for the limit even inside reach.
               out.add(
                  TeamsState.claimCount(land == null ? null : land.id) >= info.maxClaims
                     ? take.disabled(t(ofLand("spot.claim.limit"), info.maxClaims))
                     : (reach.has(spot.chunkX(), spot.chunkZ()) ? take : take.disabled(reach.why()))
               );
            } else if (TeamsState.isOwn(claim.team())) {
               // Unload is offered for a forced chunk regardless of the limit; load is offered
               // only when the server allows at least one force-load.
               if (claim.forced()) {
                  out.add(
                     MapAction.of("force_load", t("spot.unload"), Icon.UNLOCK, () -> TeamActions.forceLoad(dimension, List.of(chunk), false, told("unload", 1)))
                  );
               } else if (info.maxForceLoads > 0) {
                  MapAction keep = MapAction.of("force_load", t("spot.load"), Icon.LOCK, () -> TeamActions.forceLoad(dimension, List.of(chunk), true, told("load", 1)));
                  out.add(TeamsState.forcedCount(land == null ? null : land.id) < info.maxForceLoads ? keep : keep.disabled(t(ofLand("spot.load.limit"), info.maxForceLoads)));
               }

               out.add(
                  MapAction.danger(
                     "unclaim", t("spot.unclaim"), Icon.TRASH, () -> TeamActions.unclaim(dimension, List.of(chunk), told("unclaim", 1))
                  )
               );
            }
         }

         if (team == null) {
            return out;
         } else {
            if (TeamsState.may(Permission.HOME)) {
               MapAction home = MapAction.of("team_home", t("spot.home"), Icon.HOME, TeamActions::setHome);
               out.add(standsAt(spot) ? home : home.disabled(t("spot.home.far")));
            }

            // The waypoint and ping heights are taken when the menu is built, not when the action
            // runs.
            int y = height(spot);
            MapAction waypoint = MapAction.of(
               "team_waypoint",
               t("spot.waypoint"),
               Icon.PIN,
               () -> SlateModal.prompt(
                     t("spot.waypoint.title"),
                     t("spot.waypoint.name"),
                     "",
                     name -> {
                        // A null or blank name falls back to the translated default name; any
                        // other name is trimmed.
                        String named = name != null && !name.isBlank() ? name.trim() : t("spot.waypoint.default").getString();
                        TeamActions.addWaypoint(named, spot.x(), y, spot.z(), dimension, WAYPOINT_RGB, "flag", null);
                     }
                  )
            );
            out.add(team.waypoints.size() < info.maxWaypoints ? waypoint : waypoint.disabled(t("spot.waypoint.limit", info.maxWaypoints)));
            // Pings are offered only for the dimension the player is in, aimed at the centre of
            // the block.
            if (info.pings && dimension.equals(TeamsState.currentDimension())) {
               out.add(
                  MapAction.of("team_ping", t("spot.ping"), Icon.PING, () -> TeamActions.ping(spot.x() + 0.5, y, spot.z() + 0.5, 0, -1))
               );
            }

            return out;
         }
      } else {
         return List.of();
      }
   }

   /**
    * Builds the menu for a rectangle of at most 4096 chunks. It scans every chunk inclusively,
    * sorting free chunks into free and the player's own into own. Chunks held by other teams are
    * skipped.
    */
   public List<MapAction> in(MapSpots.Area area) {
      TeamData land = TeamsState.land();
      if (TeamsState.available() && (land != null || TeamsState.soloLand()) && area.chunks() <= 4096) {
         ServerInfo info = TeamsState.info();
         String dimension = area.dimension();
         if (!claimable(info, dimension)) {
            return List.of();
         } else {
            Reach reach = Reach.of(info, dimension);
            List<Long> free = new ArrayList<>();
            List<Long> own = new ArrayList<>();
            // near counts only the free chunks within reach, while the claim request sends every
            // free chunk.
            int near = 0;

            for (int x = area.minChunkX(); x <= area.maxChunkX(); x++) {
               for (int z = area.minChunkZ(); z <= area.maxChunkZ(); z++) {
                  TeamsState.Claim claim = TeamsState.claimAt(dimension, x, z);
                  if (claim == null) {
                     free.add(class_1923.method_8331(x, z));
                     if (reach.has(x, z)) {
                        near++;
                     }
                  } else if (TeamsState.isOwn(claim.team())) {
                     own.add(class_1923.method_8331(x, z));
                  }
               }
            }

            List<MapAction> out = new ArrayList<>();
            if (!free.isEmpty()) {
               MapAction take = MapAction.of(
                  "claim", t("area.claim", TeamsText.chunks(free.size())), Icon.PLUS, () -> TeamActions.claim(dimension, free, told("claim", free.size()))
               );
               // For example, with maxClaims 50 and 48 held, left is 2, so 3 reachable free chunks
               // disable the action. If 52 are held, left is -2 and the message shows 0 chunks.
               int left = info.maxClaims - TeamsState.claimCount(land == null ? null : land.id);
               out.add(
                  near == 0
                     ? take.disabled(reach.why())
                     : (near <= left ? take : take.disabled(t(ofLand("area.claim.limit"), TeamsText.chunks(Math.max(0, left)))))
               );
            }

            if (!own.isEmpty()) {
               out.add(
                  MapAction.danger(
                     "unclaim",
                     t("area.unclaim", TeamsText.chunks(own.size())),
                     Icon.TRASH,
                     () -> SlateModal.confirmDanger(
                           t("area.unclaim.title"),
                           t(ofLand("area.unclaim.body"), TeamsText.chunks(own.size())),
                           t("area.unclaim.ok"),
                           () -> TeamActions.unclaim(dimension, own, told("unclaim", own.size()))
                        )
                  )
               );
            }

            return out;
         }
      } else {
         return List.of();
      }
   }

   // Shows a toast with the outcome; the server may answer with the count done and the count skipped.
   private static Consumer<TeamsNet.Result> told(String deed, int asked) {
      // A failed result shows the failure text from TeamActions. Otherwise the first two args are
      // read as the done and skipped counts, and done defaults to the count asked. For example,
      // args ["3","1"] give done 3 and skipped 1, shown with the skipped wording and the info
      // icon. A parse error keeps whatever was read before it.
      return result -> {
         if (!result.ok()) {
            SlateToasts.show(TeamsText.shared("result.failed"), TeamActions.describe(result), Icon.WARNING);
         } else {
            int done = asked;
            int skipped = 0;

            try {
               if (!result.args().isEmpty()) {
                  done = Integer.parseInt(result.args().get(0).trim());
               }

               if (result.args().size() > 1) {
                  skipped = Integer.parseInt(result.args().get(1).trim());
               }
            } catch (NumberFormatException ignored) {
            }

            class_2561 words = skipped > 0
               ? TeamsText.t("map.done." + deed + ".skipped", TeamsText.chunks(done), skipped)
               : TeamsText.t("map.done." + deed, TeamsText.chunks(done));
            SlateToasts.show(TeamsText.page("land"), words, skipped > 0 ? Icon.INFO : Icon.CHECK);
         }
      };
   }

   private static boolean claimable(ServerInfo info, String dimension) {
      // A null or empty claimDimensions list allows every dimension.
      return info.claims && TeamsState.mayClaim() && (info.claimDimensions == null || info.claimDimensions.isEmpty() || info.claimDimensions.contains(dimension));
   }

   /**
    * True only in the player's current dimension, within 8 blocks horizontally of the block's
    * centre. For example, spot (100, 200) with the player at (105.5, 204.5) gives dx -5 and dz -4,
    * and 25 + 16 = 41 is at most 64.
    */
   private static boolean standsAt(MapSpots.Spot spot) {
      class_746 player = class_310.method_1551().field_1724;
      if (player != null && spot.dimension().equals(TeamsState.currentDimension())) {
         double dx = spot.x() + 0.5 - player.method_23317();
         double dz = spot.z() + 0.5 - player.method_23321();
         return dx * dx + dz * dz <= 64.0;
      } else {
         return false;
      }
   }

   /**
    * Uses the spot's own height when it has one, else the player's block height in the same
    * dimension, else 64.
    */
   private static int height(MapSpots.Spot spot) {
      if (spot.hasY()) {
         return spot.y();
      } else {
         class_746 player = class_310.method_1551().field_1724;
         return player != null && spot.dimension().equals(TeamsState.currentDimension()) ? player.method_31478() : 64;
      }
   }

   private TeamsMaps() {
   }

   /**
    * Reach is unbound for admins, for a negative claimReach, or when there is no player; then has
    * is always true.
    */
   private static record Reach(boolean bound, boolean here, int chunkX, int chunkZ, int chunks) {
      static Reach of(ServerInfo info, String dimension) {
         class_746 player = class_310.method_1551().field_1724;
         if (info.admin || info.claimReach < 0 || player == null) {
            return new Reach(false, true, 0, 0, 0);
         } else {
            class_1923 stands = player.method_31476();
            return new Reach(true, dimension.equals(TeamsState.currentDimension()), stands.field_9181, stands.field_9180, info.claimReach);
         }
      }

      boolean has(int x, int z) {
         // A bound reach needs the same dimension and a Chebyshev distance within chunks. For
         // example, standing in chunk (10, -3) with reach 2, chunk (12, -1) is in reach and chunk
         // (13, -3) is not.
         return !this.bound || this.here && Math.max(Math.abs(x - this.chunkX), Math.abs(z - this.chunkZ)) <= this.chunks;
      }

      class_2561 why() {
         // Explains a refusal: too far when in the same dimension, otherwise the player is
         // elsewhere.
         return this.here ? TeamsMaps.t("claim.far", TeamsText.chunks(this.chunks)) : TeamsMaps.t("claim.elsewhere");
      }
   }
}
