/*
 * Starts exactly one activity chosen by the int extra mode and finishes at once, so it never
 * remains on the back stack.
 */
package jp.co.alnovio.isw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.co.alnovio.common.download;
import jp.co.alnovio.common.init;

/**
 * 画面を持たない振り分け用アクティビティ. "mode" に応じた画面を開いて終了する. mode がなければ (通知から) アプリを起動し直す
 */
public class main extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent;
		switch (getIntent().getIntExtra("mode", 0)) {
		// CLEAR_TOP is set only for download and the title, so activities above an existing
		// instance of them are closed.
		case 1: intent = new Intent(this, download.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); break;
		case 2: intent = new Intent(this, TitleActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); break;
		case 3: intent = new Intent(this, AdvRun.class); break;
		case 4: intent = new Intent(this, AlbumIndex.class); break;
		case 5: intent = new Intent(this, Voice.class); break;
		// オープニングムービーの後はタイトルへ
		case 6: intent = new Intent(this, Movie.class).putExtra("next", 2).putExtra("rawid", R.raw.opening); break;
		case 9: intent = new Intent(this, ImagesIndex.class); break;
		// Any other value, including 0 when the extra is absent, starts init.
		default: intent = new Intent(this, init.class); break;
		}
		startActivity(intent);
		finish();
	}
}
