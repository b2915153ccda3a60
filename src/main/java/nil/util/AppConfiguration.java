/*
 * Empty abstract subtype of Configuration that adds nothing to its static helpers.
 */
package nil.util;

public abstract class AppConfiguration extends Configuration{
}
