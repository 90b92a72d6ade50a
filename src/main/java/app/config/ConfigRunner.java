/*
 * Hands a PropertyNode to a Configurer, passing any ConfigException up unchanged.
 */
package app.config;

public class ConfigRunner {
    public static void run(final Configurer configurer, final PropertyNode node) throws ConfigException {
        configurer.configure(node);
    }
}
