/*
 * Shows one device's messages in four ViewPager pages (tab 0 to 3), each a list backed by its own
 * MessageAdapter over a list field of this activity. On creation three AsyncTasks load stored
 * messages for pages 0, 1 and 3. Page 2 is filled by recordFileList callbacks from DeviceManager,
 * which answer getRecordFile, and pull-to-refresh widens that date range. The header function
 * button toggles an edit mode for selecting and deleting entries on the current tab. A download
 * asked for by any adapter starts a DeviceSDK transfer and a DownloadThread that polls its
 * position and posts progress to freshHandler. That handler, the tab index and the single current
 * download's fields (msgModel, localPath, totalSize) are the state these paths share.
 */
package hsl.p2pipcam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hsl.p2pipcam.activity.adapter.MessageAdapter;
import hsl.p2pipcam.activity.adapter.ViewPagerAdapter;
import hsl.p2pipcam.bean.MessageModel;
import hsl.p2pipcam.component.PullToRefreshListView;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.DeviceSDK;
import hsl.p2pipcam.manager.listener.MessageListener;
import hsl.p2pipcam.util.FileHelper;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kean.p2pipcam.R;

public class MessageListActivity extends BaseActivity implements MessageListener, View.OnClickListener,
		PullToRefreshListView.OnRefreshListener {
	private RelativeLayout alarm_layout, local_layout, tf_layout, img_layout;
	private ImageView alarm_item, local_item, tf_item, img_item;
	private ViewPager vPager;
	private ViewPagerAdapter pagerAdapter;
	/**
	 * The order of this list sets the page index that tab mirrors: alarm 0, local 1, tf 2, img 3.
	 */
	private List<View> viewList = new ArrayList<View>();
	private List<MessageModel> alarmListData = new ArrayList<MessageModel>();
	private List<MessageModel> localListData = new ArrayList<MessageModel>();
	private List<MessageModel> tfListData = new ArrayList<MessageModel>();
	/**
	 * Collects recordFileList entries until a batch is complete, so the list the adapter reads
	 * changes only once per batch.
	 */
	private List<MessageModel> tfTempListData = new ArrayList<MessageModel>();
	private List<MessageModel> imgListData = new ArrayList<MessageModel>();
	private MessageAdapter alarmAdapter, tfAdapter, imgAdapter, localAdapter;
	private ListView alarm_msg_item, local_msg_item, img_msg_item;
	private PullToRefreshListView tf_msg_item;
	private Device device;
	private DeviceManager deviceManager;
	/**
	 * Parses the date string given to recordFileList; a string that does not match this pattern
	 * leaves the model's time unset.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Number of recordFileList callbacks received in the current batch, compared against the
	 * announced filecount.
	 */
	private int count = 0;
	/**
	 * Begin and end of the range passed to getRecordFile; both start at creation time, and each
	 * refresh moves only the begin back.
	 */
	private Calendar bcalendar, eCalendar;
	private FrameLayout deleteView;
	private TextView selectAllItem, deletedItem;
	private boolean isEdit = false, isSearchToday = true;
	/**
	 * Expected byte size of the current download, used both as the progress bar maximum and as the
	 * completion threshold.
	 */
	private int totalSize = 0;
	private ProgressBar download_progressbar_1;
	private String localPath = "";
	/**
	 * msgModel and localPath belong to the single current download; starting another download
	 * overwrites them.
	 */
	private MessageModel msgModel;
	private DownloadThread downloadThread;

	/**
	 * Static so other classes can see a transfer in progress; set after a transfer starts, cleared
	 * by DownloadThread or onDestroy.
	 */
	public static boolean isDownloading = false;
	/**
	 * Maps file names already present in IMAGE_PATH to their full paths; LoadAlarmTask fills it
	 * and recordFileList reads it to attach local copies.
	 */
	private Map<String, String> filePathMap = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message1_screen);
		initActivity();
		bcalendar = Calendar.getInstance();
		bcalendar.setTime(new Date(System.currentTimeMillis()));
		eCalendar = Calendar.getInstance();
		eCalendar.setTime(new Date(System.currentTimeMillis()));
		String did = getIntent().getStringExtra("did");
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// Registered before the tasks run, so callbacks caused by getRecordFile in LoadLocalTask
		// reach recordFileList.
		deviceManager.setMessageListener(this);
		device = deviceManager.getDevice(did);
		// LoadAlarmTask also fills filePathMap, which recordFileList uses when matching remote
		// images to local files.
		new LoadAlarmTask().execute();
		new LoadImageTask().execute();
		new LoadLocalTask().execute();
		updateTimeText(eCalendar);
	}

	private void updateTimeText(Calendar calendar) {
		int year = calendar.get(Calendar.YEAR);
		// Calendar months are 0-based, hence the +1; the text is not zero-padded, so a
		// single-digit month or day shows as one digit.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		String time = year + "-" + month + "-" + day;
		tf_msg_item.setHeadUpdatedText(time);
	}

	private void initActivity() {
		initHeaderView();
		setfunctionText(getResources().getString(R.string.model_manager_str));
		setBackText(getResources().getString(R.string.back));
		alarm_layout = (RelativeLayout) findViewById(R.id.alarm_layout);
		alarm_item = (ImageView) findViewById(R.id.alarm_item);
		local_layout = (RelativeLayout) findViewById(R.id.local_layout);
		local_item = (ImageView) findViewById(R.id.local_item);
		tf_layout = (RelativeLayout) findViewById(R.id.tf_layout);
		tf_item = (ImageView) findViewById(R.id.tf_item);
		img_layout = (RelativeLayout) findViewById(R.id.img_layout);
		img_item = (ImageView) findViewById(R.id.img_item);
		alarm_layout.setOnClickListener(this);
		local_layout.setOnClickListener(this);
		tf_layout.setOnClickListener(this);
		img_layout.setOnClickListener(this);
		vPager = (ViewPager) findViewById(R.id.vPager);
		LayoutInflater mInflater = getLayoutInflater();
		View alarm = mInflater.inflate(R.layout.msg_alarm_screen, null);
		View local = mInflater.inflate(R.layout.msg_local_screen, null);
		View tf = mInflater.inflate(R.layout.msg_tf_screen, null);
		View img = mInflater.inflate(R.layout.msg_img_screen, null);
		alarm_msg_item = (ListView) alarm.findViewById(R.id.alarm_msg_item);
		// All four adapters share downloadListener, so a download from any page goes through the
		// same fields and thread.
		alarmAdapter = new MessageAdapter(MessageListActivity.this, alarmListData, downloadListener);
		alarm_msg_item.setAdapter(alarmAdapter);
		local_msg_item = (ListView) local.findViewById(R.id.local_msg_item);
		localAdapter = new MessageAdapter(MessageListActivity.this, localListData, downloadListener);
		local_msg_item.setAdapter(localAdapter);
		tf_msg_item = (PullToRefreshListView) tf.findViewById(R.id.tf_msg_item);
		tfAdapter = new MessageAdapter(MessageListActivity.this, tfListData, downloadListener);
		tf_msg_item.setAdapter(tfAdapter);
		// Only the tf page supports pull-to-refresh, with this activity as its listener.
		tf_msg_item.setonRefreshListener(this);
		img_msg_item = (ListView) img.findViewById(R.id.img_msg_item);
		imgAdapter = new MessageAdapter(MessageListActivity.this, imgListData, downloadListener);
		img_msg_item.setAdapter(imgAdapter);
		viewList.add(alarm);
		viewList.add(local);
		viewList.add(tf);
		viewList.add(img);
		pagerAdapter = new ViewPagerAdapter(viewList);
		vPager.setAdapter(pagerAdapter);
		vPager.setCurrentItem(0);
		// Sets tab and the tab icons to match the page shown first.
		selectedTab(0);
		deleteView = (FrameLayout) findViewById(R.id.delete_view);
		selectAllItem = (TextView) findViewById(R.id.selected_all_item);
		deletedItem = (TextView) findViewById(R.id.deleted_item);
		selectAllItem.setOnClickListener(this);
		deletedItem.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Clearing the listener stops further callbacks into this activity; the SDK transfer and
		// the polling thread are stopped separately.
		super.onDestroy();
		isDownloading = false;
		deviceManager.setMessageListener(null);
		if (device != null) {
			DeviceSDK.stopDownloadFile(device.getUserid());
		}
		if (downloadThread != null) {
			downloadThread.stopTask();
		}
	}

	/**
	 * Called by an adapter when an entry is to be downloaded: checks the name, shows that row's
	 * progress bar, starts the transfer and starts polling.
	 */
	private MessageAdapter.DownloadListener downloadListener = new MessageAdapter.DownloadListener() {

		@Override
		public void download(MessageModel model, ProgressBar download_progressbar) {
			msgModel = model;
			totalSize = model.getVideoSize();
			String fileName = model.getPath();
			System.out.println("fileName == " + fileName);
			// Rejects a null name or one whose resolved path leaves IMAGE_PATH, for example a name
			// with "../" components that canonicalize outside the directory.
			if (fileName == null || !isInsideDir(new File(FileHelper.IMAGE_PATH), FileHelper.IMAGE_PATH + fileName)) {
				return;
			}
			download_progressbar.setMax(totalSize);
			download_progressbar.setVisibility(View.VISIBLE);
			download_progressbar_1 = download_progressbar;
			File videoDir = new File(FileHelper.IMAGE_PATH);
			if (!videoDir.exists()) {
				videoDir.mkdirs();
			}
			String path = FileHelper.IMAGE_PATH + fileName;
			localPath = path;
			// Resets the stall counter so a count left by an earlier download cannot end this one
			// early.
			recvCount = 0;
			// model.getPath() is the name on the device and path is the local destination; a
			// transfer that fails to start hides the bar again and starts no polling.
			int ret = DeviceSDK.downloadFile(device.getUserid(), model.getPath(), path);
			System.out.println("ret ===" + ret);
			if (ret <= 0) {
				download_progressbar.setVisibility(View.GONE);
				return;
			}
			downloadThread = new DownloadThread();
			downloadThread.start();
			isDownloading = true;
		}
	};

	/**
	 * Canonicalizes both paths and requires the target to start with the base plus a separator; so
	 * the directory itself and a sibling sharing its prefix, such as "/a/imgx/f" against base
	 * "/a/img", both fail, and an IOException also yields false.
	 */
	private static boolean isInsideDir(File dir, String path) {
		try {
			String base = dir.getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Select-all marks every entry of the current tab; delete opens the dialog for that tab's
		// list; clicking a tab leaves the old tab's edit mode first, so selections never carry
		// over, and clicking the current tab does nothing.
		if (id == R.id.selected_all_item) {
			if (tab == 0) {
				for (MessageModel model : alarmListData) {
					model.setSelected(true);
				}
				alarmAdapter.notifyDataSetChanged();
			} else if (tab == 1) {
				for (MessageModel model : localListData) {
					model.setSelected(true);
				}
				localAdapter.notifyDataSetChanged();
			} else if (tab == 2) {
				for (MessageModel model : tfListData) {
					model.setSelected(true);
				}
				tfAdapter.notifyDataSetChanged();
			} else if (tab == 3) {
				for (MessageModel model : imgListData) {
					model.setSelected(true);
				}
				imgAdapter.notifyDataSetChanged();
			}
		} else if (id == R.id.deleted_item) {
			if (tab == 0) {
				showDeleteDialog(alarmListData);
			}
			if (tab == 1) {
				showDeleteDialog(localListData);
			}
			if (tab == 2) {
				showDeleteDialog(tfListData);
			}
			if (tab == 3) {
				showDeleteDialog(imgListData);
			}
		} else if (id == R.id.alarm_layout) {
			if (tab != 0) {
				editCancel();
				selectedTab(0);
				vPager.setCurrentItem(0);
			}
		} else if (id == R.id.local_layout) {
			if (tab != 1) {
				editCancel();
				selectedTab(1);
				vPager.setCurrentItem(1);
			}
		} else if (id == R.id.tf_layout) {
			if (tab != 2) {
				editCancel();
				selectedTab(2);
				vPager.setCurrentItem(2);
			}
		} else if (id == R.id.img_layout) {
			if (tab != 3) {
				editCancel();
				selectedTab(3);
				vPager.setCurrentItem(3);
			}
		}
	}

	/**
	 * Index of the current page; select, delete and edit methods read it to pick which list and
	 * adapter to act on.
	 */
	private int tab = 0;

	/**
	 * Stores the index, sets the title and gives only the chosen tab its selected icon.
	 */
	private void selectedTab(int tab) {
		this.tab = tab;
		if (tab == 0) {
			setTitleText(getResources().getString(R.string.msg_alarm_title));
			alarm_item.setImageResource(R.drawable.msg_selected_icon);
			local_item.setImageResource(R.drawable.video_local_icon);
			tf_item.setImageResource(R.drawable.video_tf_icon);
			img_item.setImageResource(R.drawable.image_icon);
		} else if (tab == 1) {
			setTitleText(getResources().getString(R.string.msg_local_title));
			alarm_item.setImageResource(R.drawable.msg_icon);
			local_item.setImageResource(R.drawable.video_local_selected_icon);
			tf_item.setImageResource(R.drawable.video_tf_icon);
			img_item.setImageResource(R.drawable.image_icon);
		} else if (tab == 2) {
			setTitleText(getResources().getString(R.string.msg_tf_title));
			alarm_item.setImageResource(R.drawable.msg_icon);
			local_item.setImageResource(R.drawable.video_local_icon);
			tf_item.setImageResource(R.drawable.video_tf_selected_icon);
			img_item.setImageResource(R.drawable.image_icon);
		} else if (tab == 3) {
			setTitleText(getResources().getString(R.string.msg_img_title));
			alarm_item.setImageResource(R.drawable.msg_icon);
			local_item.setImageResource(R.drawable.video_local_icon);
			tf_item.setImageResource(R.drawable.video_tf_icon);
			img_item.setImageResource(R.drawable.image_selected_icon);
		}
	}

	private void showDeleteDialog(final List<MessageModel> list) {
		// An empty list shows no dialog; a non-empty list with nothing selected shows it, but
		// confirming then deletes nothing.
		if (list.size() == 0) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.del_alert);
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				showProgressDialog(getResources().getString(R.string.pict_del_show));
				new AsyncTask<Void, Void, List<MessageModel>>() {

					@Override
					protected List<MessageModel> doInBackground(Void... params) {
						// Deletes each selected entry on the device off the UI thread; the list that
						// the adapter reads loses them on the UI thread afterwards.
						List<MessageModel> deleted = new ArrayList<MessageModel>();
						for (MessageModel model : new ArrayList<MessageModel>(list)) {
							if (model.isSelected()) {
								device.deleteMessage(MessageListActivity.this, model);
								deleted.add(model);
							}
						}
						return deleted;
					}

					@Override
					protected void onPostExecute(List<MessageModel> result) {
						super.onPostExecute(result);
						// Removes the same instances gathered in the background, then refreshes
						// the adapter of whatever tab is current when the task finishes.
						list.removeAll(result);
						hideProgressDialog();
						if (tab == 0) {
							alarmAdapter.notifyDataSetChanged();
						} else if (tab == 1) {
							localAdapter.notifyDataSetChanged();
						} else if (tab == 2) {
							tfAdapter.notifyDataSetChanged();
						} else if (tab == 3) {
							imgAdapter.notifyDataSetChanged();
						}
					}
				}.execute();
			}
		});
		builder.setNegativeButton(R.string.str_cancel, null);
		builder.show();
	}

	/**
	 * Puts only the current tab's adapter into edit mode; the other pages keep their state.
	 */
	private void editTrue() {
		if (tab == 0) {
			alarmAdapter.setEdit(true);
			alarm_msg_item.requestLayout();
			alarmAdapter.notifyDataSetChanged();
		} else if (tab == 1) {
			localAdapter.setEdit(true);
			local_msg_item.requestLayout();
			localAdapter.notifyDataSetChanged();
		}else if (tab == 2) {
			tfAdapter.setEdit(true);
			tf_msg_item.requestLayout();
			tfAdapter.notifyDataSetChanged();
		} else if (tab == 3) {
			imgAdapter.setEdit(true);
			img_msg_item.requestLayout();
			imgAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Leaves edit mode for the current tab only, clears its selections, restores the header text
	 * and hides the delete bar.
	 */
	private void editCancel() {
		if (tab == 0) {
			alarmAdapter.setEdit(false);
			for (MessageModel model : alarmListData) {
				model.setSelected(false);
			}
			alarm_msg_item.requestLayout();
			alarmAdapter.notifyDataSetChanged();
		} else if (tab == 1) {
			localAdapter.setEdit(false);
			for (MessageModel model : localListData) {
				model.setSelected(false);
			}
			local_msg_item.requestLayout();
			localAdapter.notifyDataSetChanged();
		}  else if (tab == 2) {
			tfAdapter.setEdit(false);
			for (MessageModel model : tfListData) {
				model.setSelected(false);
			}
			tf_msg_item.requestLayout();
			tfAdapter.notifyDataSetChanged();
		} else if (tab == 3) {
			imgAdapter.setEdit(false);
			for (MessageModel model : imgListData) {
				model.setSelected(false);
			}
			img_msg_item.requestLayout();
			imgAdapter.notifyDataSetChanged();
		}
		isEdit = false;
		setfunctionText(getResources().getString(R.string.model_manager_str));
		deleteView.setVisibility(View.GONE);
	}

	@Override
	protected void function() {
		if (!isEdit) {
			isEdit = true;
			setfunctionText(getResources().getString(R.string.str_cancel));
			editTrue();
			deleteView.setVisibility(View.VISIBLE);
		} else {
			editCancel();
		}
	}

	@Override
	public void recordFileList(long UserID, int filecount, String fname, String strDate, int size) {
		if (UserID == device.getUserid()) {
			count++;
			MessageModel model = new MessageModel();
			model.setDeviceName(device.getDeviceModel().getDevName());
			model.setMessage(device.getDeviceModel().getDevName());
			model.setVideoSize(size);
			model.setDid(device.getDeviceModel().getDevID());
			try {
				model.setTime(format.parse(strDate).getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (fname.contains(".jpg")) {
				// A ".jpg" name with neither suffix keeps the model's default type values.
				if (fname.contains("_0.jpg")) {
					model.setMsgType(4);
					model.setVideoType(0);
				} else if (fname.contains("_1.jpg")) {
					model.setMsgType(4);
					model.setVideoType(1);
				}
				// A remote image already downloaded gets its local path and decoded bitmap, so the
				// row can show it without another download.
				if (filePathMap.containsKey(fname)) {
					System.out.println("filename == " + filePathMap.get(fname));
					model.setLocalPath(filePathMap.get(fname));
					model.setBitmap(FileHelper.decodeImage(filePathMap.get(fname)));
				}
			} else {
				model.setMsgType(2);
				model.setVideoType(1);
			}
			model.setPath(fname);
			tfTempListData.add(model);
			// Publish the batch once every announced file has arrived
			if (filecount == count) {
				count = 0;
				// Contents are replaced in place because the adapter holds this same list
				// instance.
				tfListData.clear();
				tfListData.addAll(tfTempListData);
				tfTempListData.clear();
				sort(tfListData);
				// The list refresh happens in freshHandler, which was created with the activity
				// and so runs on the UI thread.
				freshHandler.sendEmptyMessage(0);
			}
		}
	}

	@Override
	public void onListViewTouch() {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onRefresh() {
		bcalendar.add(Calendar.DAY_OF_MONTH, -1);
		device.getRecordFile(bcalendar, eCalendar);
		// Ends the refresh animation after 5 seconds even if no recordFileList batch completes.
		freshHandler.sendEmptyMessageDelayed(0, 5000);
		updateTimeText(bcalendar);
	}

	/**
	 * Handles what 0 by ending the refresh and redrawing the tf list, what 1 by setting download
	 * progress from arg1, and what 2 by redrawing after a finished download and hiding its bar.
	 */
	private Handler freshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				tf_msg_item.onRefreshComplete();
				tf_msg_item.requestLayout();
				tfAdapter.notifyDataSetChanged();
			} else if (msg.what == 1) {
				int pos = msg.arg1;
				if (download_progressbar_1 != null) {
					System.out.println("pos===" + pos);
					download_progressbar_1.setProgress(pos);
				}
			} else if (msg.what == 2) {
				tfAdapter.notifyDataSetChanged();
				download_progressbar_1.setVisibility(View.GONE);
			}
		}

	};

	private class LoadAlarmTask extends AsyncTask<Void, Void, List<MessageModel>> {

		@Override
		protected List<MessageModel> doInBackground(Void... params) {
			// listFiles returns null when the directory is missing or unreadable, leaving
			// filePathMap empty.
			File file = new File(FileHelper.IMAGE_PATH);
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					if (!f.isDirectory()) {
						filePathMap.put(f.getName(), f.getPath());
					}
				}
			}
			if (device == null) {
				return new ArrayList<MessageModel>();
			}
			return device.queryMessageList(MessageListActivity.this, 3);
		}

		@Override
		protected void onPostExecute(List<MessageModel> result) {
			super.onPostExecute(result);
			alarmListData.clear();
			// Filled on the UI thread, where the adapter reads it, then sorted newest first.
			alarmListData.addAll(result);
			sort(alarmListData);
			alarmAdapter.notifyDataSetChanged();
		}
	}

	private class LoadLocalTask extends AsyncTask<Void, Void, List<MessageModel>> {

		@Override
		protected List<MessageModel> doInBackground(Void... params) {
			if (device == null) {
				return new ArrayList<MessageModel>();
			}
			// Asks the device for recorded files, whose answers arrive through recordFileList for
			// the tf page, then queries stored messages for the local page.
			device.getRecordFile(bcalendar, eCalendar);
			return device.queryMessageList(MessageListActivity.this, 2);
			
		}

		@Override
		protected void onPostExecute(List<MessageModel> result) {
			super.onPostExecute(result);
			localListData.clear();
			localListData.addAll(result);
			sort(localListData);
			localAdapter.notifyDataSetChanged();
		}
	}

	private class LoadImageTask extends AsyncTask<Void, Void, List<MessageModel>> {

		@Override
		protected List<MessageModel> doInBackground(Void... params) {
			if (device == null) {
				return new ArrayList<MessageModel>();
			}
			return device.queryMessageList(MessageListActivity.this, 1);
		}

		@Override
		protected void onPostExecute(List<MessageModel> result) {
			super.onPostExecute(result);
			imgListData.clear();
			imgListData.addAll(result);
			sort(imgListData);
			imgAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sorts newest first by comparing rhs to lhs; for times 100 and 200 the entry at 200 comes
	 * first.
	 */
	private void sort(final List<MessageModel> listData) {
		Collections.sort(listData, new Comparator<MessageModel>() {
			@Override
			public int compare(MessageModel lhs, MessageModel rhs) {
				return new Date(rhs.getTime()).compareTo(new Date(lhs.getTime()));
			}
		});
	}

	@Override
	public void deviceStatus(long userid, int state) {
		if (device != null && userid == device.getUserid()) {
		}
	}

	/**
	 * curPos holds the previous polled position; recvCount counts consecutive polls that returned
	 * the same positive position.
	 */
	private int curPos = 0;
	private int recvCount = 0;

	/**
	 * Polls the transfer position every 200 ms and posts it as progress; it ends when the position
	 * reaches totalSize or stalls.
	 */
	private class DownloadThread extends Thread {
		private boolean isRunning = true;

		@Override
		public void run() {
			while (isRunning) {

				int pos = DeviceSDK.getDownloadPos(device.getUserid());
				System.out.println("pos===" + pos + "        totalSize == " + totalSize);
				// Sends the position as both arg1 and arg2; the handler reads only arg1.
				Message msg = freshHandler.obtainMessage(1, pos, pos);
				freshHandler.sendMessage(msg);
				// With totalSize 0 the first poll already counts as complete.
				if (pos >= totalSize) {
					DeviceSDK.stopDownloadFile(device.getUserid());
					isRunning = false;
					isDownloading = false;
					// The model is updated on this thread, then what 2 asks the UI thread to
					// redraw.
					msgModel.setLocalPath(localPath);
					msgModel.setBitmap(FileHelper.decodeImage(localPath));
					freshHandler.sendEmptyMessage(2);
				} else if (pos > 0 && curPos == pos) {
					// Treat a position that stops advancing as a finished download
					if (recvCount == 10) {
						DeviceSDK.stopDownloadFile(device.getUserid());
						isRunning = false;
						isDownloading = false;
						msgModel.setLocalPath(localPath);
						msgModel.setBitmap(FileHelper.decodeImage(localPath));
						freshHandler.sendEmptyMessage(2);
					}
					recvCount++;
				} else {
					recvCount = 0;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Updated after the sleep so the next poll compares against this one.
				curPos = pos;
			}
		}

		/**
		 * Only clears the flag: the loop exits after finishing its current poll and sleep, and the
		 * SDK transfer must be stopped separately.
		 */
		public void stopTask() {
			isRunning = false;
		}
	}
}
