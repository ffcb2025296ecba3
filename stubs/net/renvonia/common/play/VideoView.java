// Stand-in for the CMSV6 video SDK's VideoView: the view a player draws frames into; no frames come here, so it stays empty.
package net.renvonia.common.play;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class VideoView extends ImageView {
	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
