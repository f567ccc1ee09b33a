// Stand-in for JEI's IJeiHelpers: hands out JEI's helpers during registration.
package mezz.jei.api.helpers;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();
}
