/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package org.braretro;

public class Config {
}
