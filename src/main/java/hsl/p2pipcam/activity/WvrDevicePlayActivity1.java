package hsl.p2pipcam.activity;

/**
 * The video recorder's screen, as the play screen.
 */
public class WvrDevicePlayActivity1 extends DevicePlayActivity {
}
