/*
 * An empty public class with no fields or methods.
 */
package app.utils;

public class Placeholder {
}
