/*
 * Decodes the image file named by the "filePath" intent extra with FileHelper.decodeImage and
 * shows the bitmap in a SuperImageView under a header whose function button is hidden.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;

import hsl.p2pipcam.component.SuperImageView;
import hsl.p2pipcam.util.FileHelper;

import kean.p2pipcam.R;

public class PictureViewActivity extends BaseActivity {
	private SuperImageView imageView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.picture_screen);
            initHeaderView();
            setTitleText(getResources().getString(R.string.check_localpic));
            setBackText(getResources().getString(R.string.back));
            hideFunction();
            imageView = (SuperImageView)findViewById(R.id.picture);
            imageView.setImageBitmap(FileHelper.decodeImage(getIntent().getStringExtra("filePath")));
    }
}
