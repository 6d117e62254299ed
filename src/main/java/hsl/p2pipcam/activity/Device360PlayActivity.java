package hsl.p2pipcam.activity;

/**
 * The 360 camera's screen, as the play screen.
 */
public class Device360PlayActivity extends DevicePlayActivity {
}
