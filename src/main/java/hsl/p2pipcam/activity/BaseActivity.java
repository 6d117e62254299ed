/*
 * Gives every screen that uses the header layout the same back button, title and function button,
 * plus a progress dialog. A subclass must call setContentView and then initHeaderView before any
 * setter here, because the setters use the fields that initHeaderView fills from the layout. Back
 * finishes the screen, and the function button calls function(). function() does nothing here, so
 * each screen overrides it with its own save or open action.
 */
package hsl.p2pipcam.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import kean.p2pipcam.R;

/**
 * A screen with the header layout: back finishes, the function button calls function().
 */
public class BaseActivity extends Activity {
	private Button backBtn, functionBtn;
	private TextView titleText;
	private ProgressDialog progressDialog;

	protected void initHeaderView() {
		backBtn = (Button) findViewById(R.id.back_btn);
		titleText = (TextView) findViewById(R.id.title_text);
		functionBtn = (Button) findViewById(R.id.function_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		functionBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				function();
			}
		});
	}

	protected void setTitleText(String text) {
		titleText.setText(text);
	}

	protected void setBackText(String text) {
		backBtn.setText(text);
	}

	protected void setfunctionText(String text) {
		functionBtn.setText(text);
	}

	/**
	 * GONE rather than INVISIBLE, so the hidden button takes no room in the header.
	 */
	protected void hideFunction() {
		functionBtn.setVisibility(View.GONE);
	}

	protected void function() {
	}

	protected void showProgressDialog(String msg) {
		// Replaces the reference on each call, so hideProgressDialog only dismisses the most
		// recent dialog.
		progressDialog = ProgressDialog.show(this, null, msg);
	}

	protected void hideProgressDialog() {
		// Guards against a call made before any showProgressDialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
