// Stand-in for EMI's FoldState: whether a tree node shows what it is made from.
package dev.emi.emi.bom;

public enum FoldState {
    EXPANDED,
    COLLAPSED
}
