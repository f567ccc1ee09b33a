// Stand-in for Simple Voice Chat's API Group: a voice chat group, of which the project names the group types.
package de.maxhenkel.voicechat.api;

/** A voice chat group. */
public interface Group {
    /** Who in a group hears whom. */
    enum Type {
        NORMAL,
        OPEN,
        ISOLATED
    }
}
