/*
 * Runnable whose only work is creating a SaveDataHelper on the application context and storing it
 * in the static AdvRun.dbHelper.
 */
package jp.co.alnovio.isw;

/**
 * Runs on its own thread from AdvRun.onCreate and sets up the read-tracking database (tables
 * passed and selected). run() loads the script itself on the UI thread.
 */
final class ScriptLoaderTask implements Runnable {
	final AdvRun run;

	ScriptLoaderTask(AdvRun run) {
		this.run = run;
	}

	@Override
	public void run() {
		AdvRun.dbHelper = new SaveDataHelper(run.getApplicationContext());
	}
}
