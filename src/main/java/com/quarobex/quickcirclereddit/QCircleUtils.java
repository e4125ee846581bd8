/*
 * Static helpers that fit an activity to the circular cover window and react to the cover being
 * opened or closed. Circle geometry is read into static fields by initCircleLayoutParam, reached
 * through setCircleLayoutParam. Every later size (title bar, back button, getRelativePixelValue)
 * scales from that stored diameter, so setCircleLayoutParam must run first. The url field is
 * shared state: callers set it with setUrl, and the receiver from getQCircleIntentReceiver opens
 * it in a viewer when the cover opens, then finishes the activity. All fields are static, so one
 * set of values is shared by every caller in the process.
 */
package com.quarobex.quickcirclereddit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class QCircleUtils {

	private final static String TAG = "[QCircleSamepleCode]";

	private static final boolean DEBUG = true;

	/**
	 * Broadcast action and extra that carry cover state; the extra holds the opened or closed
	 * value below.
	 */
	public static final String ACTION_ACCESSORY_COVER_EVENT = "com.lge.android.intent.action.ACCESSORY_COVER_EVENT";
	public static final String EXTRA_ACCESSORY_COVER_STATE = "com.lge.intent.extra.ACCESSORY_COVER_STATE";
	public static final int EXTRA_ACCESSORY_COVER_OPENED = 0;
	public static final int EXTRA_ACCESSORY_COVER_CLOSED = 1;
	public static final String SMARTCASE_ENABLE = "quick_view_enable";

	/**
	 * Reference diameter that layout numbers are written against; getRelativePixelValue rescales
	 * them to the real circle.
	 */
	private static final int G3_DIAMETER = 1046;
	private static Button backBtn;
	/**
	 * URL opened when the cover is opened; it points at the Reddit home page until setUrl replaces
	 * it.
	 */
	private static String url = "http://reddit.com/";

	// variables to remember if smartcase is enabled and of which type it is
	// cover_type 3 is the quick circle cover
	private static int mQuickCoverState;
	private static int mSmartcaseType = 0;
	private static boolean mSmartcaseEnabled = false;
	private static int mDiameter;
	private static int mHeight;
	private static int mXpos;
	/**
	 * Only mYpos starts at -1, so among the lazy getters below, only getYpos would trigger a read
	 * before setCircleLayoutParam has run.
	 */
	private static int mYpos = -1;

	private static View titleBackground = null;
	private static TextView titleText = null;

	/**
	 * Reads the QuickCircle dimensions from package com.lge.internal.
	 */
	private static void initCircleLayoutParam(Context context) {
		// When the cover is not usable, the stored dimensions keep their earlier values, which at
		// start are the field defaults.
		if (isQuickCircleAvailable(context) == false) {
			return;
		}

		// Each value is looked up by resource name in that package and read as a pixel size.
		int id = context.getResources().getIdentifier("config_circle_diameter",
				"dimen", "com.lge.internal");
		mDiameter = context.getResources().getDimensionPixelSize(id);

		id = context.getResources().getIdentifier("config_circle_window_height",
				"dimen", "com.lge.internal");
		mHeight = context.getResources().getDimensionPixelSize(id);

		id = context.getResources().getIdentifier("config_circle_window_x_pos",
				"dimen", "com.lge.internal");
		mXpos = context.getResources().getDimensionPixelSize(id);

		id = context.getResources().getIdentifier("config_circle_window_y_pos",
				"dimen", "com.lge.internal");
		mYpos = context.getResources().getDimensionPixelSize(id);

		Log.d(TAG, "circleDiameter:" + mDiameter);
		Log.d(TAG, "circleHeight:" + mHeight);
		Log.d(TAG, "circleXpos:" + mXpos);
		Log.d(TAG, "circleYpos:" + mYpos);
	}

	/**
	 * QuickCircle is available only if SMARTCASE_ENABLE is enabled
	 * (value 1) and cover_type is the quick circle cover (value 3).
	 */
	private static boolean isQuickCircleAvailable(Context context) {
		boolean smartcaseEnabled = false;
		boolean availQuickCircle = false;

		ContentResolver contentResolver = context.getContentResolver();
		// Without a resolver the settings cannot be read, so the cover is reported as unavailable.
		if (contentResolver == null) {
			return availQuickCircle;
		}

		// A missing enable setting counts as enabled, while a missing cover_type falls back to 0,
		// which is not 3, so both settings must allow it.
		smartcaseEnabled = Settings.Global.getInt(contentResolver,
				SMARTCASE_ENABLE, 1) == 1;
		mSmartcaseEnabled = smartcaseEnabled;
		Log.d(TAG, "smartcaseEnabled:" + smartcaseEnabled);
		if (smartcaseEnabled == false) {
			return availQuickCircle;
		}

		mSmartcaseType = Settings.Global.getInt(contentResolver,
				"cover_type", 0);
		Log.d(TAG, "smartcaseType:" + mSmartcaseType);
		if (mSmartcaseType != 3) {
			return availQuickCircle;
		}

		availQuickCircle = true;
		return availQuickCircle;
	}

	/**
	 * Shows the window over the lock screen, full screen, and keeps the
	 * screen on.
	 */
	public static void setQuickCircleWindowParam(Context context) {
		// The cast requires the caller to pass an Activity.
		Window win = ((Activity) context).getWindow();
		if (win != null) {
			win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * CoverView should have a width and height (width = height =
	 * circleDiameter) in which circle class is located. This can be used to
	 * calculate relative size of a view.
	 */
	public static void setCircleLayoutParam(Context context, View v) {

		Boolean mHwBlack = false;
		String mModel = Build.DEVICE;
		// On these two devices the window position is used as given, with no vertical centering.
		if (mModel.equals("g3") || mModel.equals("tiger6"))
			mHwBlack = true;

		initCircleLayoutParam(context);

		RelativeLayout cardView = (RelativeLayout) v;
		RelativeLayout.LayoutParams cardLayout = (RelativeLayout.LayoutParams) cardView
				.getLayoutParams();
		cardLayout.width = mDiameter;
		cardLayout.height = mDiameter;

		// A negative x position centers the circle horizontally instead of setting a left margin.
		if (mXpos < 0) {
			cardLayout.addRule(RelativeLayout.CENTER_HORIZONTAL,
					RelativeLayout.CENTER_IN_PARENT);
		} else {
			cardLayout.leftMargin = mXpos;
		}

		if (mHwBlack) {
			cardLayout.topMargin = mYpos;
			Log.i(TAG, "topMargin :" + mYpos);
		} else {
			// Centers the circle vertically inside the cover window: with mYpos 0, mHeight 1200
			// and mDiameter 1046, the top margin is 77.
			cardLayout.topMargin = mYpos + ((mHeight - mDiameter) / 2);
			Log.i(TAG, "topMargin :" + (mYpos + ((mHeight - mDiameter) / 2)));
		}

		cardView.setLayoutParams(cardLayout);

	}

	/**
	 * Added after the other helper views, so a RelativeLayout draws it on top of them.
	 */
	public static void addCircleMask(Context context, View v) {
		ImageView mask = new ImageView(context);
        mask.setBackgroundResource(R.drawable.quickcover_mask_no_margin);
        mask.bringToFront();
        ((RelativeLayout) v).addView(mask);
	}

	public static View addTitle(Context context, String title, View v) {
    	titleBackground = new View(context);
    	titleText = setTitle(context, title, v);
    	
    	int diameter = getDiameter(context);
    	// The bar spans the circle and is a fifth of its height: 209 pixels for a 1046-pixel
    	// diameter.
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(diameter, (int) (diameter*.20));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	titleBackground.setBackgroundColor(Color.parseColor("#00a8ff"));
    	titleBackground.setLayoutParams(params);
    	
    	((RelativeLayout) v).addView(titleBackground);
    	((RelativeLayout) v).addView(titleText);
    	return titleBackground;
	}
	
	private static TextView setTitle(Context context, String title, View v) {
		int diameter = getDiameter(context);
		
		TextView tv = new TextView(context);
		tv.setText(title);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(diameter, (int) (diameter*.20));
		// Pushes the text down inside the bar, by 60 units scaled to the circle.
		params.topMargin = getRelativePixelValue(60);
		tv.setLayoutParams(params);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setTextColor(Color.parseColor("#F9CDAD"));
		tv.setTextSize(15);
		tv.setTypeface(null, Typeface.BOLD);
		return tv;
	}

    public static Button addBackButton(Context context, View v) {
    	backBtn = initBackButton(context);
    	// Reads mDiameter directly, so it relies on setCircleLayoutParam having already loaded it.
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (mDiameter*.20));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	backBtn.setLayoutParams(params);
    	((RelativeLayout) v).addView(backBtn);
    	return backBtn;
	}
    
    private static Button initBackButton(final Context context) {
		Button btn = new Button(context);
		btn.setBackgroundResource(R.drawable.back_button);
		btn.setText("Back");
		// Closes the activity the button was created for.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					((Activity) context).finish();
			}
		});
		return btn;
	}

	public static BroadcastReceiver getQCircleIntentReceiver() {
		return new BroadcastReceiver() {
	        @Override
	        public void onReceive(final Context context, Intent intent) {
	            String act = intent.getAction();
	            if (act == null) return;

	            if (ACTION_ACCESSORY_COVER_EVENT.equals(act)) {
	            	Log.d(TAG, "ACTION_ACCESSORY_COVER_EVENT");
	                // An event with no state extra is treated as opened.
	                mQuickCoverState = intent.getIntExtra(EXTRA_ACCESSORY_COVER_STATE, EXTRA_ACCESSORY_COVER_OPENED);
	    			Log.d(TAG, "mQuickCoverState:" + mQuickCoverState);
	    			if (mQuickCoverState == EXTRA_ACCESSORY_COVER_CLOSED) {
	    				/**
	    				 * First setting for QuickCircle window.
	    				 * mQuickCoverState = 1 means quick circle is closed.
	    				 */
	    				setQuickCircleWindowParam(context);
	    			} else if (mQuickCoverState == EXTRA_ACCESSORY_COVER_OPENED) {
	    				/**
	    				 * Open the current post in a full screen viewer and close this activity.
	    				 * mQuickCoverState = 0 means quick circle is opened.
	    				 */
	    				Intent i = new Intent(Intent.ACTION_VIEW);
	    			    // Uses whatever URL was last passed to setUrl.
	    			    i.setData(Uri.parse(url));
	    			    context.startActivity(i);
	    				 ((Activity) context).finish(); 
	    			}
	            }
	        }
	    };
	}

	/**
	 * This function is designed to calculate a relative size based on
	 * circleDiameter.
	 */
	public static int getRelativePixelValue(int gValue) {
		// Scales a value by the ratio of the real diameter to 1046: a diameter of 523 turns 200
		// into 100.
		return (int) ((mDiameter / (double) G3_DIAMETER) * gValue);
	}

	public static int getDiameter(Context context) {
		// Reads the geometry only when the stored value is still -1.
		if (mDiameter == -1)
			initCircleLayoutParam(context);

		return mDiameter;
	}

	public static int getHeight(Context context) {
		if (mHeight == -1)
			initCircleLayoutParam(context);

		return mHeight;
	}

	public static int getXpos(Context context) {
		if (mXpos == -1)
			initCircleLayoutParam(context);

		return mXpos;
	}

	public static int getYpos(Context context) {
		if (mYpos == -1)
			initCircleLayoutParam(context);

		return mYpos;
	}
	
	public static void setUrl(String mUrl)
	{
		// No check is made; the value is stored as given and used at the next cover-open event.
		url = mUrl;
	}
}
