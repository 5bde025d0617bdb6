package app.device;

/**
 * Snapshot of the screen layout. All bounds and insets are expressed in density-independent
 * pixels.
 */
public class ScreenLayout {
    public EdgeInsets insets;
    public float density;
    public boolean landscape;
    public boolean hasDisplayCutout;
    public Bounds screenSize;
    public Bounds safeArea;
    public Bounds navigationBar;
    public Bounds frame;
    /**
     * Stays "UNKNOWN" until a snapshot reads the rotation from the default display.
     */
    public String rotation = "UNKNOWN";
}
