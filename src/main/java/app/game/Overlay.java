package app.game;

/** Type of the renderer's field `overlay`, which is always null. */
public class Overlay {
}
