// Stand-in for JourneyMap's @JourneyMapPlugin: marks the class JourneyMap makes and initialises as a plugin.
package journeymap.api.v2.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a JourneyMap plugin. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JourneyMapPlugin {
    /** The plugin API version the plugin was written for. */
    String apiVersion();
}
