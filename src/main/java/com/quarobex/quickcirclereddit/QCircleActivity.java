/*
 * Shows one Reddit post at a time inside the circular cover window: a thumbnail under a white
 * fade, the post title, and left and right arrows that step through the listing. onCreate fetches
 * the listing through RedditUtils and waits for it. It then has QCircleUtils size the circle and
 * add the title bar, back button and mask, before the local setters fill the views for currIndex.
 * The arrow handler moves currIndex, redraws through the same setters and pushes the post URL into
 * QCircleUtils, whose cover receiver opens that URL when the cover is opened. The receiver
 * registered in onCreate is unregistered in onDestroy.
 */
package com.quarobex.quickcirclereddit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class QCircleActivity extends Activity {

    private BroadcastReceiver mIntentReceiver;
    private Context mContext;
    private View mCircleMain = null;
    private View mTitleView = null;
    private TextView mTextView = null;
    private String frontpage = "http://reddit.com/.json"; //this is the default url for home page of reddit
    private ImageView mThumbnailView = null;
    private TextView mPostTitle = null;
    private Button mRightBtn = null;
    private Button mLeftBtn = null;
    private BitmapDrawable image1, image2, image3 = null;
    private BitmapDrawable whiteOverlay = null;
    private ImageView mOverlayView = null;
    
    private RedditUtils mRedditUtils;
    
    /**
     * Parallel arrays from RedditUtils, one entry per post, all read at currIndex; the arrow
     * handler bounds the index by subUrls.length, so the other arrays must be at least as long.
     */
    private String[] subTitles = null;
    private String[] subThumbs = null;
    private String[] subUrls = null;
    private String[] subSubr = null;
    
    /**
     * Position of the post on screen; starts at the first post and is changed only by the arrow
     * handler.
     */
    private int currIndex = 0;
    
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qcricle);
        
        mRedditUtils = new RedditUtils("");
        mRedditUtils.fetchJSON();
        
        // Blocks the UI thread until the fetch has published the thumbnails; the four arrays are
        // read only after this, since reading them earlier could give null and the index lookups
        // below would throw.
        while(mRedditUtils.getSubThumbs() == null)
        {
        	//App will pause here until subthumbs have been extracted
        }
        subThumbs = mRedditUtils.getSubThumbs();
        subTitles = mRedditUtils.getSubTitles();
        subUrls = mRedditUtils.getSubUrls();
        subSubr = mRedditUtils.getSubSubr();
        
        
        mCircleMain = findViewById(R.id.cover_main_view);
        mContext = this;

        mIntentReceiver = QCircleUtils.getQCircleIntentReceiver(); //Responsible for listening for changes in the cover's state
        registerIntentReceiver();
        // Circle sizing must run before addTitle, addBackButton and every getRelativePixelValue
        // call, because it loads the diameter they all scale from.
        QCircleUtils.setQuickCircleWindowParam(mContext);
        QCircleUtils.setCircleLayoutParam(mContext, mCircleMain);

        mTitleView = QCircleUtils.addTitle(mContext, "Reddit", mCircleMain);
        QCircleUtils.addBackButton(mContext, mCircleMain);
        QCircleUtils.addCircleMask(mContext, mCircleMain);
        
        // Colors spread evenly from bottom to top: opaque white at the bottom, almost opaque a
        // third of the way up, and fully clear over the top third, so only the lower part of the
        // thumbnail is washed out.
        GradientDrawable gd = new GradientDrawable();
        gd.setOrientation(GradientDrawable.Orientation.BOTTOM_TOP); //Overlay for the thumbnail so that text can be read better
        int[] colors = {Color.argb(255, 255, 255, 255),Color.argb(245, 255, 255, 255),Color.argb(0, 255, 255, 255),Color.argb(0, 255, 255, 255)};
        gd.setColors(colors);
        
        // setThumbnail and setPostTitle read currIndex, which is still 0 here, so the first post
        // is shown.
        mThumbnailView = (ImageView) setThumbnail(R.id.qr_imageview);
        mOverlayView = (ImageView) this.findViewById(R.id.overlayView);
        mOverlayView.setImageDrawable(gd);
        
        // The first post has nothing before it, so the left arrow starts hidden.
        mLeftBtn = initSideBtn(R.id.left_btn, image2);
        if(currIndex == 0)
        	mLeftBtn.setVisibility(View.INVISIBLE);
        mRightBtn = initSideBtn(R.id.right_btn, image3);
        
        
        mPostTitle = setPostTitle(R.id.post_title);
        // The cover-open handler in QCircleUtils opens this URL, so it must follow the post on
        // screen. An empty listing has no post, so the URL keeps its earlier value.
        if(subUrls.length > 0)
        	QCircleUtils.setUrl(subUrls[currIndex]);

        // Runs last because it anchors views to the title bar, the post title and the left button,
        // which must all exist by now.
        adjustComponent();
        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerIntentReceiver in onCreate.
        mContext.unregisterReceiver(mIntentReceiver);
    }
    
    private void registerIntentReceiver() {
        // Only cover events reach the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(QCircleUtils.ACTION_ACCESSORY_COVER_EVENT);
        mContext.registerReceiver(mIntentReceiver, filter);
    }

    private void adjustComponent() {
    	// Sizes come from getRelativePixelValue, so they shrink with the circle: with a 523-pixel
    	// diameter the 625 title margin becomes 312 pixels.
    	RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams)mThumbnailView.getLayoutParams();
    	imageParams.addRule(RelativeLayout.BELOW, mTitleView.getId());
    	imageParams.topMargin = QCircleUtils.getRelativePixelValue(200);
    	imageParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        imageParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
    	mThumbnailView.setLayoutParams(imageParams);
    	
    	RelativeLayout.LayoutParams overlayParams = (RelativeLayout.LayoutParams)mOverlayView.getLayoutParams();
    	overlayParams.addRule(RelativeLayout.BELOW, mTitleView.getId());
    	overlayParams.topMargin = QCircleUtils.getRelativePixelValue(200);
    	overlayParams.bottomMargin = QCircleUtils.getRelativePixelValue(200);
    	overlayParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
    	overlayParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
    	mOverlayView.setLayoutParams(overlayParams);
        
    	RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams)mPostTitle.getLayoutParams();
    	titleParams.addRule(RelativeLayout.BELOW, mTitleView.getId());
    	titleParams.topMargin = QCircleUtils.getRelativePixelValue(625);
    	titleParams.height = QCircleUtils.getRelativePixelValue(200);
    	titleParams.width = QCircleUtils.getRelativePixelValue(700);
    	mPostTitle.setLayoutParams(titleParams);

    	// Arrows are 140-unit squares placed to either side of the post title; the right one takes
    	// its baseline from the left one.
    	RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams)mLeftBtn.getLayoutParams();
    	leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
    	leftParams.addRule(RelativeLayout.LEFT_OF, mPostTitle.getId());
    	leftParams.topMargin = QCircleUtils.getRelativePixelValue(200);
    	leftParams.width = QCircleUtils.getRelativePixelValue(140);
    	leftParams.height = QCircleUtils.getRelativePixelValue(140);
    	mLeftBtn.setLayoutParams(leftParams);
    	
    	RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams)mRightBtn.getLayoutParams();
    	rightParams.addRule(RelativeLayout.ALIGN_BASELINE, mLeftBtn.getId());
    	rightParams.addRule(RelativeLayout.RIGHT_OF, mPostTitle.getId());
    	rightParams.topMargin = QCircleUtils.getRelativePixelValue(200);
    	rightParams.width = QCircleUtils.getRelativePixelValue(140);
    	rightParams.height = QCircleUtils.getRelativePixelValue(140);
    	mRightBtn.setLayoutParams(rightParams);
    	
    }

    private View setThumbnail(int resourceId) {
        ImageView iv = (ImageView)findViewById(resourceId);
        
        // An empty listing has no thumbnail to show
        if(subThumbs.length == 0)
        	iv.setImageDrawable(null);
        // Posts without a thumbnail URL get the default self-post image
        else if(!subThumbs[currIndex].contains("http"))
        	UrlImageViewHelper.setUrlDrawable(iv, "http://www.reddit.com/static/self_default2.png");
        else
        	UrlImageViewHelper.setUrlDrawable(iv, subThumbs[currIndex]);
        
        
        // Centers the picture across the circle and crops it to fill the view without distortion.
        RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams)iv.getLayoutParams();
        imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        iv.setLayoutParams(imageParams);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return iv;
    }
    
    
    private TextView setPostTitle(int resourceId) {
    	TextView tv = (TextView)findViewById(resourceId);
    	// An empty listing has no title to show
    	tv.setText(subTitles.length == 0 ? "" : subTitles[currIndex]);
    	// Lets a long title scroll inside the fixed 200-unit-high box set in adjustComponent.
    	tv.setMovementMethod(new ScrollingMovementMethod());
    	RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams)tv.getLayoutParams();
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tv.setLayoutParams(titleParams);
        tv.setGravity(Gravity.CENTER);
    	return tv;
    }
        
    private Button initSideBtn(int resourceId, Drawable drawable) {
    	
		Button btn = (Button) findViewById(resourceId);
		// One listener serves both arrows; the captured resource id tells it which way to move.
		btn.setOnClickListener(new View.OnClickListener() {
			boolean pressed = false;
			
			// Clicks past either end return before any redraw: with 25 posts and currIndex 24, the
			// right arrow changes nothing.
			@Override
			public void onClick(View v) {
					//Move to the previous or next post, or do nothing at either end of the list
					if(resourceId == R.id.left_btn && currIndex > 0)
						currIndex--;
					else if(resourceId == R.id.right_btn && currIndex < (subUrls.length - 1))
						currIndex++;
					else
						return;

					//Updates the left & right arrows based on the value of the index
					if(currIndex == 0)
						mLeftBtn.setVisibility(View.INVISIBLE);
					else
						mLeftBtn.setVisibility(View.VISIBLE);
					// Hides the right arrow on the last post so the user sees there is nothing
					// further.
					if(currIndex == subUrls.length-1)
						mRightBtn.setVisibility(View.INVISIBLE);
					else
						mRightBtn.setVisibility(View.VISIBLE);
					
					// Clears the old picture so the previous post is not shown while the next
					// thumbnail loads.
					mThumbnailView.setImageResource(0);
					// setThumbnail finds the same view by id, so this reassignment keeps the same
					// object and only refreshes its content.
					mThumbnailView = (ImageView) setThumbnail(R.id.qr_imageview);
					mPostTitle = setPostTitle(R.id.post_title);
					// Keeps the cover-open URL matched to the post now on screen.
					QCircleUtils.setUrl(subUrls[currIndex]);
					pressed = false;
					// The title view keeps its scroll offset between posts, so it is reset to show
					// the new title from its first line.
					mPostTitle.scrollTo(0, 0);
			}
		});
		return btn;
	}
    
}
