/*
 * Each run advances counter. While logos remain and the activity is not finishing, it shows the
 * next logo and reposts itself; after the last logo the chain stops.
 */
package jp.co.alnovio.common;

/** スプラッシュのロゴを3秒ごとに次へ切り替える */
final class SplashDelayRunnable implements Runnable
{
	final init activity;

	SplashDelayRunnable(init activity)
	{
		this.activity = activity;
	}

	public final void run()
	{
		activity.counter++;
		if (activity.counter < init.logoResIds.length && !activity.isFinishing())
		{
			activity.splashImage.setImageResource(init.logoResIds[activity.counter]);
			activity.handler.postDelayed(this, 3000);
		}
	}
}
