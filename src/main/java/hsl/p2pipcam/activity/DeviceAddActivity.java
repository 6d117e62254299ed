/*
 * Reads the add form when the header's save button is pressed and stores a new DeviceModel through
 * DeviceManager. Every field is read trimmed. An empty DID stops the save with a toast, and the
 * screen stays open.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.manager.DeviceManager;

import kean.p2pipcam.R;

/**
 * Saves a new device from its DID, name, user, password and type; an empty DID is refused.
 */
public class DeviceAddActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_screen);
		initHeaderView();
		setTitleText(getResources().getString(R.string.add_device));
		setBackText(getResources().getString(R.string.back));
		setfunctionText(getResources().getString(R.string.save));
	}

	/**
	 * Trims the text, so a field that holds only spaces counts as empty, both for the DID check
	 * and for the type check.
	 */
	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	@Override
	protected void function() {
		if (TextUtils.isEmpty(text(R.id.add_did))) {
			Toast.makeText(this, R.string.did_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		// An empty type field gives type 0, and any other value goes through Integer.parseInt; for
		// example "" gives 0 and "2" gives 2.
		String type = text(R.id.add_type);
		DeviceManager.getDeviceManager(getApplicationContext()).addDevice(new DeviceModel(text(R.id.add_did),
				text(R.id.add_name), text(R.id.add_user), text(R.id.add_pwd), TextUtils.isEmpty(type) ? 0 : Integer.parseInt(type)));
		// Tells the screen that started this one that the device list may have changed.
		setResult(RESULT_OK);
		finish();
	}
}
