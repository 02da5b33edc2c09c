/*
 * An empty type with no fields, constructors or methods of its own.
 */
package config;

public class AdConfig {
}
