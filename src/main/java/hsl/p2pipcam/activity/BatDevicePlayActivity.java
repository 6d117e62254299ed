package hsl.p2pipcam.activity;

/**
 * The battery camera's screen, as the play screen.
 */
public class BatDevicePlayActivity extends DevicePlayActivity {
}
