/*
 * Shows the saved devices by name, from the same list DeviceManager keeps. A tap opens a confirm
 * dialog, and OK deletes that device through DeviceManager. The list is then rebuilt and RESULT_OK
 * is set, so the caller knows to refresh.
 */
package hsl.p2pipcam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;

import kean.p2pipcam.R;

/**
 * Lists the devices; a tap asks to delete that device.
 */
public class DeviceEditActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private DeviceManager deviceManager;
	/**
	 * Holds only the names. A row's position stands for the device at that index in
	 * deviceManager's list.
	 */
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_screen);
		initHeaderView();
		setTitleText(getResources().getString(R.string.edit_device));
		setBackText(getResources().getString(R.string.back));
		// This screen has no header action. Deletion starts from a row tap.
		hideFunction();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.edit_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		loadNames();
	}

	/**
	 * Clears the adapter and refills it in list order, so position N in the adapter matches
	 * deviceList index N. onItemClick relies on that match.
	 */
	private void loadNames() {
		adapter.clear();
		for (Device device : deviceManager.getDeviceList()) {
			adapter.add(device.getDeviceModel().getDevName());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Looks the device up by position in the live list. This is correct only while the list is
		// unchanged since loadNames last ran.
		final Device device = deviceManager.getDeviceList().get(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.del_device, device.getDeviceModel().getDevName()));
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// deleteDevice closes the SDK handle and removes the device's rows and its
				// messages. The list is reloaded afterwards, so the removed name disappears and
				// positions line up again.
				deviceManager.deleteDevice(device.getDeviceModel().getDevID());
				loadNames();
				setResult(RESULT_OK);
			}
		});
		builder.setNegativeButton(R.string.str_cancel, null);
		builder.show();
	}
}
