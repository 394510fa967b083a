/*
 * Shows one full-screen image chosen by the "charaid" intent extra (charaid 3 gives "ct0399.jpg"),
 * and a tap or back-key release leaves for PurchaseChar. The navigatedAway flag tells that exit
 * apart from leaving any other way: without it, onPause finishes the activity, and onRestart
 * finishes it with RESULT_OK.
 */
package jp.co.alnovio.isw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import jp.co.alnovio.common.OHActivity;

public class Trailer extends OHActivity implements android.view.View.OnClickListener
{

	private final int matchParent = -1;
	private final int wrapContent = -2;
	private final String trailerImageFormat = "ct%02d99.jpg";
	/**
	 * Set by goToPurchase, so onPause and onRestart don't finish the activity a second time.
	 */
	private boolean navigatedAway = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		RelativeLayout rootLayout = new RelativeLayout(getApplicationContext());
		rootLayout.setOnClickListener(this);
		setContentView(rootLayout);

		ImageView imageView = new ImageView(getApplicationContext());
		AdvRun.loadImage(imageView, String.format(trailerImageFormat, getIntent().getIntExtra("charaid", 0)));
		imageView.setScaleType(ScaleType.CENTER_CROP);

		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(matchParent, matchParent);
		rootLayout.addView(imageView, imageParams);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if(event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			goToPurchase();
		}
		// super is never called, so keys other than the back release are not dispatched.
		return false;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if(navigatedAway || isFinishing())
		{
			return;
		}
		finish();
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
		if(navigatedAway)
		{
			return;
		}
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void onClick(View v)
	{
		goToPurchase();
	}

	private void goToPurchase()
	{
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		navigatedAway = true;
		Intent intent = new Intent(getApplicationContext(), PurchaseChar.class);
		// If a PurchaseChar is already in the task, the activities above it are closed and it
		// receives this intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

}
