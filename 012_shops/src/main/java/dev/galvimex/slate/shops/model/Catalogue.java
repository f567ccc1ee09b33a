/*
 * Holds a full list of shops, starting as an empty mutable list.
 */
package dev.galvimex.slate.shops.model;

import java.util.ArrayList;
import java.util.List;

public final class Catalogue {

    public List<Shop> shops = new ArrayList<>();
}
