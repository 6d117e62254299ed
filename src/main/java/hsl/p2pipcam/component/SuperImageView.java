/*
 * Behaves as a plain ImageView. Only the layout-inflation constructor is declared, so it is
 * created from XML.
 */
package hsl.p2pipcam.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture screen's image view.
 */
public class SuperImageView extends ImageView {

	public SuperImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
