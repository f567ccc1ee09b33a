package dev.galvimex.slate.shops.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A player's own money.
 */
public final class SelfState {

    /**
     * The player's coin balance.
     */
    public long balance;

    /** The shop this player runs, or "" if they run none. */
    public String shop = "";

    /**
     * Recent wallet entries, newest first.
     */
    public List<Wallet.Line> history = new ArrayList<>();
}
