/*
 * Keeps one player's money: a name, a balance and a short transaction log. note() pushes each
 * entry to the front and trims the tail, so the log stays newest first and holds at most HISTORY
 * entries. sanitize() repairs loaded data: it clamps the balance to 0..MAX_BALANCE, replaces a
 * null list, drops null entries and trims the log.
 */
package dev.galvimex.slate.shops.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One player's money.
 */
public final class Wallet {

    /** History entries kept per player. */
    public static final int HISTORY = 30;

    /**
     * Suggested values for Line.kind; note() stores whatever string it is given without checking
     * it against these.
     */
    public static final String KIND_BOUGHT = "bought";
    public static final String KIND_SOLD = "sold";
    public static final String KIND_SHOP_SOLD = "shop_sold";
    public static final String KIND_SHOP_BOUGHT = "shop_bought";
    public static final String KIND_PAID = "paid";
    public static final String KIND_RECEIVED = "received";
    public static final String KIND_ADMIN = "admin";
    public static final String KIND_EXCHANGE = "exchange";
    public static final String KIND_OTHER = "other";

    public String name = "";
    public long balance;
    public List<Line> history = new ArrayList<>();

    public static final class Line {
        public long at;
        public String kind = "";
        public long amount;
        public String what = "";
        public String who = "";
    }

    /** Append a line, newest first, keeping {@link #HISTORY} of them. */
    public void note(String kind, long amount, String what, String who, long now) {
        Line l = new Line();
        l.at = now;
        l.kind = kind;
        l.amount = amount;
        l.what = what == null ? "" : what;
        l.who = who == null ? "" : who;
        // E.g. with 30 lines held, a new note makes 31, and the loop removes the oldest from the
        // end to return to 30.
        history.add(0, l);
        while (history.size() > HISTORY) history.remove(history.size() - 1);
    }

    /** Force every field into a range the rest of the code can trust. */
    public void sanitize() {
        if (name == null) name = "";
        balance = Math.max(0, Math.min(ShopRules.MAX_BALANCE, balance));
        if (history == null) history = new ArrayList<>();
        history.removeIf(l -> l == null);
        while (history.size() > HISTORY) history.remove(history.size() - 1);
    }
}
