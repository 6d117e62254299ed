/*
 * Starts the app by putting a DeviceFragment into the window's content area.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import hsl.p2pipcam.fragment.DeviceFragment;

/**
 * The start screen: the device list.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adds the fragment only on first creation. After recreation the fragment manager restores
        // the fragment itself, so adding it again would stack a second list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DeviceFragment()).commit();
        }
    }
}
