// Stand-in for JEI's IFocusGroup: the stacks a player is looking up when a recipe is laid out.
package mezz.jei.api.recipe;

public interface IFocusGroup {
    boolean isEmpty();
}
