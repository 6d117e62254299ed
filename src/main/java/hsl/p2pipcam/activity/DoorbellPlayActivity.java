package hsl.p2pipcam.activity;

/**
 * The doorbell's screen, as the play screen.
 */
public class DoorbellPlayActivity extends DevicePlayActivity {
}
