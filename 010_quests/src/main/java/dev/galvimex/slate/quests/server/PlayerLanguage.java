package dev.galvimex.slate.quests.server;

/**
 * The language a player's client reports, exposed on the server player. Implemented by
 * {@code ServerPlayerLanguageMixin}.
 */
public interface PlayerLanguage {

  /**
   * Returns a language code such as en_us; never null before the first report.
   */
  String slateQuests$language();
}
