/*
 * Opens the screen for the device whose DID comes in the intent extra "did". It shows the device's
 * name and last snapshot, and its function button opens MessageListActivity for the same DID. The
 * extra must name a saved device, because getDevice returns null otherwise and onCreate uses the
 * result at once.
 */
package hsl.p2pipcam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;

import kean.p2pipcam.R;

/**
 * One device's screen: its name and snapshot; the function button opens its messages.
 */
public class DevicePlayActivity extends BaseActivity {
	private Device device;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_screen);
		initHeaderView();
		device = DeviceManager.getDeviceManager(getApplicationContext()).getDevice(getIntent().getStringExtra("did"));
		setTitleText(device.getDeviceModel().getDevName());
		setBackText(getResources().getString(R.string.back));
		setfunctionText(getResources().getString(R.string.messages));
		((ImageView) findViewById(R.id.play_img)).setImageBitmap(device.getBitmap());
	}

	@Override
	protected void function() {
		Intent intent = new Intent(this, MessageListActivity.class);
		// Passes the DID under the same "did" key this screen reads, so the message screen can
		// look up the same Device.
		intent.putExtra("did", device.getDeviceModel().getDevID());
		startActivity(intent);
	}
}
