package hsl.p2pipcam.activity;

/**
 * The switch's screen, as the play screen.
 */
public class SwitchActivity extends DevicePlayActivity {
}
