/*
 * Binds each MessageModel to a message_item row. The row shows its picture, or an icon picked from
 * id and msgType, then the TF path or the message text, and the formatted time. Edit mode,
 * switched by setEdit, shows the checkboxes and hides download buttons, and a tap on the row
 * toggles selection. Outside edit mode, a tap on a downloaded picture opens PictureViewActivity,
 * and the download button hands the model and the row's progress bar to the DownloadListener.
 */
package hsl.p2pipcam.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import hsl.p2pipcam.activity.PictureViewActivity;
import hsl.p2pipcam.bean.MessageModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kean.p2pipcam.R;

/**
 * A row per message: its picture or type icon, text and time; in edit mode a tap toggles its
 * selection, otherwise a tap on a local picture opens it. A TF file not yet local has a download
 * button.
 */
public class MessageAdapter extends BaseAdapter {
	private Context context;
	private List<MessageModel> listData;
	private DownloadListener downloadListener;
	private boolean isEdit = false;
	/**
	 * One formatter shared by all rows, turning the model's millisecond time into text.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public interface DownloadListener {
		void download(MessageModel model, ProgressBar download_progressbar);
	}

	public MessageAdapter(Context context, List<MessageModel> listData, DownloadListener downloadListener) {
		this.context = context;
		this.listData = listData;
		this.downloadListener = downloadListener;
	}

	/**
	 * Takes effect on the next redraw, so the caller must call notifyDataSetChanged after changing
	 * the mode.
	 */
	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.message_item, parent, false);
		}
		final MessageModel model = listData.get(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.msg_img);
		if (model.getBitmap() != null) {
			image.setImageBitmap(model.getBitmap());
		} else {
			// Without a bitmap, id 0 gets the TF video icon. Otherwise msgType 3 gets the message
			// icon, 2 the local video icon, and any other type the image icon.
			image.setImageResource(model.getId() == 0 ? R.drawable.video_tf_icon : model.getMsgType() == 3 ? R.drawable.msg_icon
					: model.getMsgType() == 2 ? R.drawable.video_local_icon : R.drawable.image_icon);
		}
		((TextView) convertView.findViewById(R.id.msg_text)).setText(model.getPath() != null ? model.getPath() : model.getMessage());
		((TextView) convertView.findViewById(R.id.msg_time)).setText(format.format(new Date(model.getTime())));
		CheckBox selected = (CheckBox) convertView.findViewById(R.id.msg_selected);
		selected.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		selected.setChecked(model.isSelected());
		final ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.msg_progress);
		View download = convertView.findViewById(R.id.msg_download);
		// Shows the button only outside edit mode, for a TF record file (id 0) that has no
		// localPath yet.
		download.setVisibility(!isEdit && model.getId() == 0 && model.getLocalPath() == null ? View.VISIBLE : View.GONE);
		// Sets the listeners again on every bind, because a recycled row would otherwise act on
		// the model it showed before.
		download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadListener.download(model, progress);
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the flag on the model rather than on the checkbox, then redraws. The
				// checkbox is set from model.isSelected on each bind.
				if (isEdit) {
					model.setSelected(!model.isSelected());
					notifyDataSetChanged();
				} else if (model.getBitmap() != null && model.getLocalPath() != null) {
					Intent intent = new Intent(context, PictureViewActivity.class);
					intent.putExtra("filePath", model.getLocalPath());
					context.startActivity(intent);
				}
			}
		});
		return convertView;
	}
}
