/*
 * Plays a full-screen movie, optionally after a black text screen, and then returns to main. When
 * the wait or info extra is positive, a tappable text view is shown, timed by reposting run on one
 * Handler; afterwards the activity relaunches itself with those extras cleared. Otherwise the
 * video is written to movie.mp4 in the files directory, either copied from a raw resource or
 * joined from numbered GameFileStore chunks, and played in a VideoView. Completion, a touch, Back,
 * a failure and every pause all reach finishPlayback. It stops playback, deletes the file and,
 * unless a pause came without Back, starts main.
 */
package jp.co.alnovio.isw;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.alnovio.common.GameFileStore;
import jp.co.alnovio.common.Logger;
import jp.co.alnovio.common.OHActivity;

public class Movie extends OHActivity implements MediaPlayer.OnCompletionListener, View.OnTouchListener, Runnable {


    private VideoView videoView;
    /**
     * Length in ms of the info text phase, from the info extra; zero skips it, and
     * beginInfoSequence may add 500 to it.
     */
    private int infoMillis;
    private TextView infoView;
    /**
     * Delay in ms before the info phase or the relaunch, from the wait extra; run sets it to zero
     * on its first tick.
     */
    private int waitMillis;
    private Intent launchIntent;
    private File movieFile;
    /**
     * Set only by Back, so that the onPause which follows still starts main; other pauses leave it
     * false.
     */
    private boolean skipRequested = false;
    private final Handler handler = new Handler();
    /**
     * fadingOut picks the direction in run. fadeAlpha is the info text's alpha and moves in steps
     * of 51, so it lands exactly on 0 and 255.
     */
    private boolean fadingOut = false;
    private int fadeAlpha = 0;


    /**
     * The fade is chosen by infoMillis. Above 1500, the text starts black on black; run fades it
     * in over five 100 ms steps, holds it for infoMillis − 1000 ms and fades it out, so 3000 takes
     * about 500 + 2000 + 600 ms. From 601 to 1500, it starts at alpha 204, so one step reaches
     * 255, and the added 500 makes the hold infoMillis − 500 ms. Otherwise the text is white at
     * once and the relaunch follows infoMillis later.
     */
    private void beginInfoSequence() {
        infoView.setText("\u753b\u9762\u30bf\u30c3\u30d7\u3067\u30e0\u30fc\u30d3\u30fc\u3092\u30b9\u30ad\u30c3\u30d7\u3057\u307e\u3059");
        if (infoMillis > 1500) {
            infoView.setTextColor(Color.BLACK);
            handler.postDelayed(this, 100);
        } else if (infoMillis > 600) {
            infoView.setTextColor(Color.BLACK);
            fadeAlpha = 204;
            infoMillis += 500;
            handler.post(this);
        } else {
            infoView.setTextColor(Color.WHITE);
            fadingOut = true;
            fadeAlpha = 0;
            handler.postDelayed(this, infoMillis);
        }
    }

    /**
     * Copies the stream in 1 KB blocks into a file in the files directory, stopping when read
     * returns 0 or −1; mode 1 is MODE_WORLD_READABLE. On any exception both streams are closed
     * quietly and the exception is rethrown.
     */
    private static void copyStreamToFile(Context context, InputStream in, String fileName) throws IOException {
        OutputStream out = null;
        byte[] buffer = new byte[1024];
        try {
            out = context.openFileOutput(fileName, 1);
            while (true) {
                int size = in.read(buffer);
                if (size <= 0) {
                    break;
                }
                out.write(buffer, 0, size);
            }

            out.close();
            in.close();
        } catch (Exception e) {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
            }
            throw e;
        }
    }

    // Appends the numbered chunk files, in order, into one output file
    private static void concatenateChunksToFile(Context context, String namePattern, int count, String outputFileName) throws Exception {
        // The output is opened once, and each chunk is appended in turn. The pattern is formatted
        // with the one-based chunk number, so a count of 3 reads chunks 1, 2 and 3.
        OutputStream output = context.openFileOutput(outputFileName, 1);
        for (int i = 1; i <= count; i++) {
            GameFileStore gameFileStore = null;
            try {
                gameFileStore = new GameFileStore(String.format(namePattern, i));
                // The buffer is sized to the chunk's remaining size. The loop stops when that
                // count reaches zero or a read returns 0 or less, writing only what was read.
                int remaining = gameFileStore.remainingSize();
                byte[] bytes = new byte[remaining];
                while (remaining > 0) {
                    int size = gameFileStore.readDecoded(bytes);
                    if (size <= 0) {
                        break;
                    }
                    output.write(bytes, 0, size);
                    remaining -= size;
                }
                gameFileStore.close();
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Exception e) {
                try {
                    if (gameFileStore != null) {
                        gameFileStore.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception ignored) {
                }
                throw e;
            }
        }
        output.close();
    }

    /**
     * This can run more than once, for example from a touch and then the following onPause.
     * Callbacks are removed each time, and videoView is nulled so playback is stopped only once.
     * The next mode comes from the launch intent's next extra, with 2 as the default.
     */
    private void finishPlayback(boolean startNextActivity) {
        handler.removeCallbacks(this);
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
        if (movieFile != null) {
            movieFile.delete();
        }
        if (startNextActivity) {
            Intent intent = new Intent(getApplicationContext(), main.class);
            int nextMode = launchIntent.getIntExtra("next", 2);
            intent.putExtra("mode", nextMode);
            startActivity(intent);
        }
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finishPlayback(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        // The opmovie preference is cleared first, whichever path this launch then takes.
        editor.putBoolean("opmovie", false);
        editor.commit();
        setCurrentActivity(this);
        launchIntent = getIntent();
        waitMillis = getIntent().getIntExtra("wait", 0);
        infoMillis = getIntent().getIntExtra("info", 0);
        // Text screen path. The view sends touches to onTouch, so tapping it starts main straight
        // away and no movie is played.
        if (waitMillis > 0 || infoMillis > 0) {
            infoView = new TextView(getApplicationContext());
            infoView.setOnTouchListener(this);
            infoView.setGravity(Gravity.CENTER);
            infoView.setTextSize(20.0f);
            infoView.setBackgroundColor(Color.BLACK);
            setContentView(infoView);
            if (waitMillis > 0) {
                handler.postDelayed(this, waitMillis);
            } else {
                beginInfoSequence();
            }
            return;
        }
        // Video path. A raw resource id takes precedence over a chunk pattern; with neither, main
        // is started at once.
        int resourceId = getIntent().getIntExtra("rawid", 0);
        String fileNamePattern = getIntent().getStringExtra("filename");
        int fileCount = getIntent().getIntExtra("filevol", 0);
        try {
            videoView = new VideoView(getApplicationContext());
            setContentView(videoView);
            videoView.requestFocus();
            videoView.setOnCompletionListener(this);
            videoView.setOnTouchListener(this);
            String decodedFileName = "movie.mp4";
            if (resourceId != 0) {
                InputStream rawStream = getResources().openRawResource(resourceId);
                copyStreamToFile(this, rawStream, decodedFileName);
            } else if (fileNamePattern != null && fileCount > 0) {
                concatenateChunksToFile(this, fileNamePattern, fileCount, decodedFileName);
            } else {
                finishPlayback(true);
                return;
            }
            // movieFile is set only after the write has completed, so finishPlayback deletes
            // nothing when the write failed.
            movieFile = new File(getFilesDir(), decodedFileName);
            String moviePath = movieFile.getPath();
            videoView.setVideoPath(moviePath);
            videoView.start();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.writeError(e);
            finishPlayback(true);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back marks the skip, so the onPause that finish triggers still starts main.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            skipRequested = true;
            finish();
        }
        return false;
    }

    @Override
    public void onPause() {
        // Every pause ends the activity, including the pause caused by the text screen's own
        // relaunch; main starts here only after Back.
        super.onPause();
        finishPlayback(skipRequested);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Any touch event, down included, ends playback or the text screen and starts main.
        finishPlayback(true);
        return false;
    }

    // Waits, then fades the info text in, holds it and fades it out before relaunching
    @Override
    public void run() {
        // Drops any other pending post of this runnable, and each branch posts at most once, so at
        // most one tick stays queued.
        handler.removeCallbacks(this);
        // First tick after the wait. The info phase starts, or, without one, the activity
        // relaunches itself with wait 0 to go on to the video.
        if (waitMillis > 0) {
            waitMillis = 0;
            if (infoMillis > 0) {
                beginInfoSequence();
            } else {
                launchIntent.putExtra("wait", 0);
                startActivity(launchIntent);
                finish();
            }
        } else if (fadingOut) {
            // Reached after the black view has shown for 200 ms. In the short info branch it is
            // reached straight after the hold, because fadeAlpha was set to 0 there.
            if (fadeAlpha <= 0) {
                // Wait and info are cleared so the relaunched instance goes past the text screen.
                launchIntent.putExtra("wait", 0);
                launchIntent.putExtra("info", 0);
                startActivity(launchIntent);
                finish();
                return;
            }
            // The fade-out goes 255 → 204 → 153 → 102 → 51 at 100 ms steps; at 0 the text view is
            // replaced by a plain black view for 200 ms.
            fadeAlpha -= 51;
            if (fadeAlpha <= 0) {
                View blackView = new View(getApplicationContext());
                blackView.setBackgroundColor(Color.BLACK);
                setContentView(blackView);
                handler.postDelayed(this, 200);
                return;
            }
            // Alpha goes in the top byte over white, so 204 gives 0xCCFFFFFF.
            infoView.setTextColor(fadeAlpha << 24 | 0xffffff);
            handler.postDelayed(this, 100);
        } else {
            // The exact test for 255 needs fadeAlpha to start at 0 or 204, both multiples of 51.
            // Once it is reached, the text holds for infoMillis − 1000 ms before fading out.
            fadeAlpha += 51;
            infoView.setTextColor(fadeAlpha << 24 | 0xffffff);
            if (fadeAlpha == 255) {
                fadingOut = true;
                handler.postDelayed(this, infoMillis - 1000);
                return;
            }
            handler.postDelayed(this, 100);
        }
    }
}
