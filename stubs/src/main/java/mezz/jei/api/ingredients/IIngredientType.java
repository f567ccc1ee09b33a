// Stand-in for JEI's IIngredientType: names a kind of ingredient by the class of its values.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();
}
