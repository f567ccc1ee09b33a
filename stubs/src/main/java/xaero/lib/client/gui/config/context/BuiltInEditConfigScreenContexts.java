// Stand-in for xaero.lib's BuiltInEditConfigScreenContexts: which config a settings screen edits.
package xaero.lib.client.gui.config.context;

/** The configs a settings screen can edit. */
public enum BuiltInEditConfigScreenContexts {
    /** The client's own config. */
    CLIENT
}
