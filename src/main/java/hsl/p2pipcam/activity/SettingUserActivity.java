/*
 * Edits the login of the device named by the intent extra "did". It fills the two fields from the
 * stored model, and save passes them to DeviceManager.setDeviceUser. That call updates the
 * database and the in-memory model and tells the status listener. The extra must name a saved
 * device, since getDevice returns null otherwise.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.widget.EditText;

import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;

import kean.p2pipcam.R;

/**
 * Sets the user and password of the device given as "did".
 */
public class SettingUserActivity extends BaseActivity {
	private Device device;
	private EditText userText, pwdText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_screen);
		initHeaderView();
		device = DeviceManager.getDeviceManager(getApplicationContext()).getDevice(getIntent().getStringExtra("did"));
		setTitleText(device.getDeviceModel().getDevName());
		setBackText(getResources().getString(R.string.back));
		setfunctionText(getResources().getString(R.string.save));
		userText = (EditText) findViewById(R.id.user_name);
		pwdText = (EditText) findViewById(R.id.user_pwd);
		userText.setText(device.getDeviceModel().getUsername());
		pwdText.setText(device.getDeviceModel().getPassword());
	}

	@Override
	protected void function() {
		// Saves the text exactly as typed, without trimming, unlike the add screen.
		DeviceManager.getDeviceManager(getApplicationContext()).setDeviceUser(device.getDeviceModel().getDevID(),
				userText.getText().toString(), pwdText.getText().toString());
		// Lets the caller know the login changed before the screen closes.
		setResult(RESULT_OK);
		finish();
	}
}
