/*
 * A single brightness value, kept static so any code can read or change it.
 */
package app.display;

public final class DisplaySettings {

    public static int brightness;
}
