package dev.galvimex.slate.teams.client.ui.kit;

import dev.galvimex.slate.teams.model.Access;
import dev.galvimex.slate.teams.model.LandRules;
import dev.galvimex.slate.teams.model.Permission;
import dev.galvimex.slate.teams.model.Rank;

import java.util.List;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * The per-claim rule catalogue: what the rules are called, how to describe one, why it may be
 * locked, and how to read its current value.
 */
public final class LandRuleList {

	/** What kind of value a rule holds: an access tier, an on/off switch, or a rank. */
	public enum Kind {
		ACCESS, SWITCH, RANK
	}

	public record Rule(String field, Kind kind) {

		public class_2561 label() {
			return TeamsText.t("land.rule." + field);
		}

		public class_2561 description() {
			return TeamsText.t("land.rule." + field + ".desc");
		}

		public boolean pinned() {
			// A pinned rule is locked regardless of the viewer's permission.
			return TeamsView.info().pinnedLandRules.contains(field);
		}

		public boolean editable() {
			return TeamsView.mayLand(Permission.SETTINGS) && !pinned();
		}

		/** The sentence for why this rule can't be edited, or {@code null} if it can. */
		public @Nullable class_2561 whyLocked() {
			if (pinned()) {
				return TeamsText.t("land.rule.pinned");
			}

			if (!TeamsView.mayLand(Permission.SETTINGS)) {
				return TeamsText.t("land.rule.rank", TeamsText.rank(Permission.SETTINGS.min()));
			}

			return null;
		}

		public Access access(LandRules rules) {
			// Any field other than the first three reads entities; call this only for ACCESS
			// rules.
			return switch (field) {
				case "build" -> rules.build;
				case "interact" -> rules.interact;
				case "containers" -> rules.containers;
				default -> rules.entities;
			};
		}

		public boolean on(LandRules rules) {
			// Any field other than the first three reads pvp; call this only for SWITCH rules.
			return switch (field) {
				case "explosions" -> rules.explosions;
				case "mobGriefing" -> rules.mobGriefing;
				case "fireSpread" -> rules.fireSpread;
				default -> rules.pvp;
			};
		}

		/** The rule's value as the label the editor draws next to it. */
		public class_2561 valueText(LandRules rules) {
			return switch (kind) {
				// Personal land uses the own-claim wording instead of the plain access label.
				case ACCESS -> TeamsView.personal() != null
						? ownAccess(access(rules))
						: TeamsText.access(access(rules));
				case SWITCH -> class_2561.method_43471(on(rules) ? "options.on" : "options.off");
				case RANK -> TeamsText.rank(rules.claimRank);
			};
		}
	}

	/**
	 * claimRank must stay last: forLand drops the final entry for personal land.
	 */
	public static final List<Rule> ALL = List.of(
			new Rule("build", Kind.ACCESS),
			new Rule("interact", Kind.ACCESS),
			new Rule("containers", Kind.ACCESS),
			new Rule("entities", Kind.ACCESS),
			new Rule("explosions", Kind.SWITCH),
			new Rule("mobGriefing", Kind.SWITCH),
			new Rule("fireSpread", Kind.SWITCH),
			new Rule("pvp", Kind.SWITCH),
			new Rule("claimRank", Kind.RANK));

	/** The rules shown for the current land; personal land has no claim-rank rule. */
	public static List<Rule> forLand() {
		// subList returns a view of the immutable list, so it cannot be modified either.
		return TeamsView.personal() == null ? ALL : ALL.subList(0, ALL.size() - 1);
	}

	/** The access values offered on personal land. */
	public static final List<Access> OWN_ACCESS = List.of(Access.MEMBERS, Access.EVERYONE);

	/**
	 * A personal-land access value in the "own claim" vocabulary: {@code everyone} reads the
	 * same, anything else reads as the own-land label.
	 */
	public static class_2561 ownAccess(Access access) {
		return access == Access.EVERYONE ? TeamsText.access(access) : TeamsText.t("access.own.long");
	}

	/** The compact twin of {@link #ownAccess}. */
	public static class_2561 ownAccessShort(Access access) {
		return access == Access.EVERYONE ? TeamsText.accessShort(access) : TeamsText.t("access.own");
	}

	/** The ranks offered for the claim-rank rule. */
	public static final List<Rank> CLAIM_RANKS = List.of(Rank.MEMBER, Rank.MODERATOR, Rank.ADMIN, Rank.OWNER);

	private LandRuleList() {
	}
}
