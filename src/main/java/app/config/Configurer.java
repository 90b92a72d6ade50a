/*
 * Contract for applying settings from a PropertyNode, reporting failure as ConfigException.
 */
package app.config;

public interface Configurer {
    void configure(PropertyNode node) throws ConfigException;
}
