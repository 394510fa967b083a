/*
 * Plays a branching scenario script as an Android activity: it reads a compiled script file into a
 * byte buffer, runs its commands one at a time, and drives the background, character sprites, text
 * box, choices, sound and screen transitions from them. Control enters through run(), which is
 * posted on handler. run() first advances any timed state (transition, wait, level-up animation)
 * and then calls runScript() for as long as mode stays 1; each command that needs a tap or a timer
 * changes mode and returns. The story position and script variables live in static fields, so
 * serializeSave and parseSaveData can write and restore them. Loading a save uses mode 20, in
 * which loadScriptFile replays the logged labels to rebuild that state. Tap, choice and menu
 * handlers resume the run by posting this again.
 */
package jp.co.alnovio.isw;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.co.alnovio.common.BaseFileAdminAction;
import jp.co.alnovio.common.GameFileStore;
import jp.co.alnovio.common.OHActivity;

public class AdvRun extends OHActivity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, Runnable {
	/**
	 * Pairs of (label id, byte offset into scriptBuffer), read from the script file header;
	 * jumpToLabel scans the even indices for a label and takes the value after it as the new
	 * position.
	 */
	public static int[] scriptJumps;
	/**
	 * Script body after the jump table, little-endian. scriptPos is the read offset that commands
	 * advance by hand, and runScript copies it back into the buffer position after every command.
	 */
	public static ByteBuffer scriptBuffer;
	/**
	 * Each command adds its own byte length here. If an increment does not match the real command
	 * size, the next command is read from the wrong byte.
	 */
	public static int scriptPos;
	/**
	 * Display text of the current page as built by readText, with dialogue brackets and one
	 * newline per script line; wrapText splits it into screen lines.
	 */
	public static StringBuffer talkBuffer;
	/**
	 * Whether the database already held a "passed" record for the current page; with skipMode 1 it
	 * decides whether the page is skipped, and whether its voice plays.
	 */
	public static boolean passed;
	public static boolean selected;
	public static SaveDataHelper dbHelper;
	/**
	 * Together with label and page, this identifies a text page. page counts the text commands
	 * since the last label command, and the save data and the "passed"/"selected" records use all
	 * three as keys.
	 */
	public static int chapter;
	public static int label;
	public static int page;
	/**
	 * Speaker number from the last name command. Values 0, 97 and 98 are handled as narration: no
	 * brackets in readText, no name header in the log, and no voice in playVoice.
	 */
	public static int charaMode;
	/**
	 * How the back canvas is rebuilt before sprites are drawn on it: 1 fills it with black, 3 with
	 * white, and any other value redraws the background image. It is saved and restored with the
	 * game.
	 */
	public static int transitionMode;
	public static int bgmId;
	public static int voiceId;
	public static int seId;
	private static int textColor = -12570080;
	/**
	 * Index 0 takes the speaker number 1..5 from a name command, or 6 from command 2/7, which also
	 * sets index 1; both are saved.
	 */
	public static int[] charaPos = new int[2];
	public static int[] bgCode = new int[2];
	/**
	 * Two sprite slots. Index 0 is a placement code where 0 means empty; loadCharaImage draws code
	 * 3 at leftCharaX and code 2 at rightCharaX. Indexes 1..5 are the five numbers that form the
	 * sprite file name ch%02d%02d%02d%d%d.png.
	 */
	public static int[][] charaSlots = new int[2][6];
	/**
	 * 128 script variables. A script index of 256 or more selects this array, using index & 0xff,
	 * and smaller indexes select flagValues. Both arrays are saved as unsigned 16-bit values.
	 */
	public static int[] favorValues = new int[128];
	public static int[] flagValues = new int[128];
	public static String playerName = "≪ユーザー苗字≫";
	/**
	 * Used in speaker names 90..94 and, through nameBytesA, written into the script text. It is
	 * saved as UTF-8 at offset 571, and parseSaveData reads at most 24 bytes of it back.
	 */
	public static String heroineName = "アリア";
	/**
	 * Excerpt of the first line of the current page for save previews: up to 10 characters, with
	 * three dots when the line is longer, zero-padded to 66 bytes. It is stored at save offset
	 * 758.
	 */
	public static byte[] talkNameBuf = new byte[66];
	/**
	 * Same excerpt as talkNameBuf with a 30-character limit and 186 bytes; serializeSave does not
	 * write it.
	 */
	public static byte[] talkBuf = new byte[186];
	/**
	 * History replayed when a save is loaded: a label id (0 or more) for each label command
	 * reached, 0 for a conditional jump not taken, and -1-i when choice i was picked.
	 */
	public static int[] labelLog = new int[0];
	/**
	 * Save image taken by the choice-start command (4/16) or on reaching an ending image.
	 * serializeSave returns it as long as page is 0, and every new text page clears it.
	 */
	private static byte[] saveData = null;
	public static boolean seEnabled = true;
	public static boolean voiceEnabled = true;
	public static boolean bgmEnabled = true;
	public static boolean exiting = false;
	public static int speedDefault = 60;
	/**
	 * 0 means no skipping. 1 skips only pages already passed: the next marker and the voice are
	 * still shown on unread pages. The menu sets 2 when no earlier choice was stored.
	 */
	public static int skipMode = 0;
	/**
	 * When 0, loadBackgroundImage writes save slot 0 after each background load.
	 */
	public static int autoSave = 1;
	/**
	 * Holds the return offsets that jumpToLabel pushes when it is asked to save one.
	 */
	public static int[] callStack = new int[0];
	/**
	 * Run state. 1 runs the script, 2 types text, 7 waits for a tap, 8 shows choices, 9 runs a
	 * transition, 10 is a timed wait, 11 is the level-up animation, 12 is the end of the chapter,
	 * 13 waits for a sound effect, and 20 replays a loaded save. 3 and 4 are the log view, opened
	 * over text or over choices.
	 */
	public static int mode = 0;
	public static Bitmap bgCanvasBitmap = null;
	public static Bitmap bgBackBitmap = null;
	public static StringBuffer logText = new StringBuffer();
	/**
	 * 0 shows a page's text at once instead of typing it, and also lets waits and transitions be
	 * skipped while skipping is on.
	 */
	public static long textSpeed = 60L;
	/**
	 * Index into talkFull up to which text is drawn; the stop points are compared against it.
	 */
	static int talkDrawPos = 0;
	public static int unusedCounter = 0;
	public static int[] menuFlags = new int[5];
	/**
	 * Effect still to be applied to the next background compose (1 black, 3 white, 0 the image).
	 * refreshView and the last transition step move it into transitionMode and clear it.
	 */
	private static int bgEffect = 0;
	float talkX;
	float talkY;
	private int menuTop;
	float nameX;
	float nameY;
	Paint textPaint;
	Paint titlePaint;
	float backX;
	float backY;
	private FrameLayout rootLayout;
	Paint bgPaint;
	Paint fadePaint;
	private GameView gameView;
	TalkView talkView;
	private TouchView touchView;
	RelativeLayout choiceLayout;
	OptionView optionView;
	TextView textLogView;
	NextView nextView;
	private RelativeLayout iconLayout;
	private Canvas bgCanvas;
	private Canvas bgBackCanvas;
	/**
	 * Label and page of a loaded save. Replay in mode 20 stops when the script reaches them.
	 */
	private int loadedLabel;
	private int loadedPage;
	/**
	 * Jump label of a conditional met during replay, or -1. loadScriptFile compares it with the
	 * next labelLog entry to decide whether that jump was taken.
	 */
	private int loadCalc;
	/**
	 * UTF-8 bytes of heroineName that readText writes over a matched three-character sequence in
	 * the script text.
	 */
	private byte[] nameBytesA;
	private byte[] nameBytesB;
	private int screenWidth;
	private int screenHeight;
	float offsetX;
	float offsetY;
	private int charaSlotIndex;
	private int endSkipMode;
	int lineHalf;
	int lineWrapWidth;
	private boolean lineBreakFlag;
	/**
	 * Line boundaries in talkFull coordinates. Entry i+1 is where line i ends and where the next
	 * line starts, and lineStarts[lineCount + 1] is the end of the page.
	 */
	int[] lineStarts;
	Rect dirtyRect;
	Runnable talkRunnable;
	byte[] talkData;
	byte[] talkNoNameData;
	private byte[] bgSaveA;
	private byte[] bgSaveB;
	private byte[] bgSaveC;
	private byte[] bgSaveD;
	/**
	 * Transition state for mode 9. fxType is the effect opcode, fxSteps the total number of steps,
	 * fxStep the current step, fxDuration the total time in ms, fxSize the edge width or slide
	 * distance, fxOffset the position of a wipe, and fxStartMs the start time.
	 */
	private int fxType;
	private int fxDuration;
	private int fxSteps;
	private int fxStep;
	private int fxSize;
	private int fxOffset;
	private long fxStartMs;
	/**
	 * bgDirty marks a scene change not yet shown. bgChanged marks a new background image that
	 * still has to be decoded and committed to the back canvas.
	 */
	private boolean bgDirty;
	private boolean bgChanged;
	int cropTop;
	int cropLeft;
	int cropRight;
	int cropBottom;
	int choiceCount;
	RelativeLayout[] choiceButtons;
	private ImageView[] choiceIcons;
	private TextView[] choiceTexts;
	private Bitmap choiceFrameBitmap;
	private String errorDetail;
	int gapX;
	boolean saveToSd;
	int saveSlot;
	SharedPreferences prefs;
	private Runnable bgRunnable;
	ImageView iconView;
	int textHeight = 20;
	int lineSpacing = 12;
	private float choiceFontSize = 24.0F;
	private int titleFontSize = 18;
	private int leftCharaX = -130;
	private int centerCharaX = 190;
	private int rightCharaX = 510;
	private int defaultCharaX = 190;
	int charaDefault = 33;
	private int nameFontHeight = 48;
	private final String talkFileFormat;
	private final String upFileFormat;
	private boolean seActive;
	private boolean voicePlaying;
	private boolean voicePending;
	private boolean inQuote;
	int endingStage;
	/**
	 * Scale from the 1280x720 design stage to screen pixels, copied from GameFileStore.screenScale
	 * when the object is built.
	 */
	final float density;
	private int bgAlpha;
	private int fadeAlpha;
	private Bitmap bgWorkBitmap;
	Bitmap contBitmap;
	private byte[] bgData;
	private byte[][] charaData;
	final Handler handler;
	String speakerName;
	private int talkFlag;
	/**
	 * Jump label of each of the seven choice buttons. A label of 0 marks a greyed choice that
	 * cannot be picked.
	 */
	int[] choiceLabelIds;
	String[] choiceLabelNames;
	private boolean skipFinish;
	boolean exitRequested;
	private boolean skipPending;
	private boolean voiceAuto;
	private int endPage;
	private final int blockSize;
	private final String newLine;
	String talkFull;
	int lineCount;
	int rectLeft;
	int rectRight;
	int rectTop;
	int rectBottom;
	int curLine;
	int lineTick;
	int stopPos;
	int oneEnd;
	private String choiceLog;
	private final String frameFile;
	private final int choiceW;
	private final int choiceH;
	private int padLeft;
	private int padRight;
	int savedSkip;
	private boolean nameVisible;
	private byte[] saveBuf;
	private final int maxOptions;
	private int upFrame;
	private int[] choiceFlags;
	private final String[] choiceImageFiles;
	private final int choiceImageCount;
	Bitmap[] choiceBitmaps;
	boolean choiceShown;
	float choiceX;
	float choiceY;
	private int seNumber;
	private boolean noNameFlag;
	private int choiceMax;
	private int choiceStep;
	private int[] savedBgCode;
	private int[] savedCharaSlots;
	private boolean savedCharaFlag;
	private final int cmdNone;
	private final int cmdBlack;
	private final int cmdFlash;
	private final int cmdWaitTicks;
	private final int cmdWhite;
	private final int cmdFadeIn;
	private final int cmdFadeOut;
	private final int cmdWipeLeft;
	private final int cmdWipeRight;
	private final int cmdSlideUp;
	private final int cmdSlideDown;
	private final int cmdHold;
	/**
	 * Menu titles. onCreateOptionsMenu pairs item ids 1, 2, 3, 4 and 8 with indexes 0, 1, 2, 3 and
	 * 4.
	 */
	private final String[] menuLabels;
	private final int spareValue;
	private final int spareLimit;

	public AdvRun() {
		talkFileFormat = "stmtalkf%02d%d.png";
		upFileFormat = "stmup%02d.png";
		seActive = false;
		voicePlaying = false;
		voicePending = false;
		inQuote = false;
		endingStage = 0;
		// density is read here, at construction, so screenScale has to hold its value before the
		// activity object is created.
		density = GameFileStore.screenScale;
		bgAlpha = 255;
		fadeAlpha = 0;
		bgWorkBitmap = null;
		contBitmap = null;
		bgData = null;
		charaData = new byte[2][];
		handler = new Handler();
		speakerName = "";
		talkFlag = 0;
		choiceLabelIds = new int[7];
		choiceLabelNames = new String[7];
		skipFinish = false;
		exitRequested = false;
		skipPending = false;
		voiceAuto = true;
		endPage = 0;
		blockSize = 3;
		newLine = "\n";
		talkFull = "";
		lineCount = 0;
		rectLeft = 0;
		rectRight = 0;
		rectTop = 0;
		rectBottom = 0;
		curLine = 0;
		lineTick = 0;
		stopPos = 0;
		oneEnd = 0;
		choiceLog = "";
		frameFile = "stmsl01.png";
		choiceW = 30;
		choiceH = 24;
		padLeft = 10;
		padRight = 10;
		savedSkip = 0;
		nameVisible = false;
		saveBuf = null;
		maxOptions = 20;
		upFrame = 0;
		choiceFlags = new int[20];
		choiceImageFiles = (new String[] {
				"stmbt031.png", "stmbt031n.png"
		});
		choiceImageCount = choiceImageFiles.length;
		choiceBitmaps = new Bitmap[choiceImageCount];
		choiceShown = false;
		choiceX = 0.0F;
		choiceY = 0.0F;
		seNumber = 99;
		noNameFlag = false;
		choiceMax = 10;
		choiceStep = 5;
		savedBgCode = new int[2];
		savedCharaSlots = new int[2];
		savedCharaFlag = false;
		cmdNone = 0;
		cmdBlack = 1;
		cmdFlash = 5;
		cmdWaitTicks = 100;
		cmdWhite = 1;
		cmdFadeIn = 2;
		cmdFadeOut = 3;
		cmdWipeLeft = 4;
		cmdWipeRight = 5;
		cmdSlideUp = 6;
		cmdSlideDown = 7;
		cmdHold = 8;
		menuLabels = (new String[] {
				"自動送り", "シナリオ履歴", "新規セーブ", "設定", "閉じる"
		});
		spareValue = 1;
		spareLimit = 40;
	}

	/**
	 * Reads the body of one text command starting at scriptPos. Each byte is UTF-8 text, byte 1
	 * ends a line and byte 0 ends the command. It returns the raw text, with a newline after each
	 * line except the last. With bSave it also appends HTML lines to logText and bracketed display
	 * lines to talkBuffer, and in mode 1 it fills the talkNameBuf and talkBuf excerpts from the
	 * first line.
	 */
	private String readText(boolean bSave) {
		talkBuffer = new StringBuffer();
		// One 3240-byte line buffer: 540 characters of at most six bytes each, which matches the
		// iChar limit below.
		byte iRead[][] = new byte[1][3240];
		int iOrgNameCheck = 0;
		String sCmd = "";
		int iKpNum = 0;
		int iCount = 0;
		int iChar = 0;
		int iKp = 0;
		while(true) {
			scriptBuffer.position(scriptPos);
			byte v = scriptBuffer.get();
			int i = v & 0xff;
			scriptPos++;
			if(v == 0) {
				if(bSave && mode == 1 && iKpNum == 0) {
					if(iKp <= 10) {
						System.arraycopy(iRead[0], 0, talkNameBuf, 0, iCount);
						for(int j = iCount; j < 66; j++)
							talkNameBuf[j] = 0;
					}
					if(iKp <= 30) {
						System.arraycopy(iRead[0], 0, talkBuf, 0, iCount);
						for(int j = iCount; j < 186; j++)
							talkBuf[j] = 0;
					}
				}
				try {
					String sKandTmp = new String(iRead[0], 0, iCount,
							"UTF-8");
					sCmd = (new StringBuilder()).append(sCmd)
							.append(sKandTmp).toString();
					if(bSave) {
						// For a speaking character, the first line opens with 「 in the display and
						// a full-width space in the log, or with （ in both while inQuote is set.
						// The last line closes the bracket.
						if(charaMode != 0 && charaMode != 98
								&& charaMode != 97) {
							if(iKpNum == 0) {
								if(inQuote) {
									logText.append("（");
									talkBuffer.append("（");
								} else {
									logText.append("　");
									talkBuffer.append("「");
								}
							}
							if(inQuote) {
								logText.append((new StringBuilder())
										.append(sKandTmp).append("）")
										.toString());
								talkBuffer.append((new StringBuilder())
										.append(sKandTmp).append("）")
										.toString());
							} else {
								logText.append(sKandTmp);
								talkBuffer.append((new StringBuilder())
										.append(sKandTmp).append("」")
										.toString());
							}
						} else {
							// Narration continuation lines drop one leading full-width space, so
							// indented script lines line up with the first line.
							if(iKpNum != 0 && sKandTmp.startsWith("　"))
								sKandTmp = sKandTmp.substring(1);
							logText.append(sKandTmp);
							talkBuffer.append(sKandTmp);
						}
						logText.append("<br>\n");
						talkBuffer.append("\n");
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				iRead[0][iCount] = v;
				// This leaves scriptPos one byte past the byte after the terminator, and runScript
				// subtracts one after each readText call.
				scriptPos++;
				if(mode == 20 && chapter % 100 == 5 && label != loadedLabel)
					logText.delete(0, scriptPos);
				return sCmd;
			}
			if(v != 1) {
				// These four values can never start a UTF-8 sequence, so they are dropped and any
				// partial name match is reset.
				if(i != 192 && i != 193 && i != 254 && i != 255) {
					// Characters beyond 540 in one line are dropped: their lead bytes are skipped
					// here, and their continuation bytes fall into the iTmp 0 branch below.
					if(iChar < 540) {
						if(bSave) {
							if(mode == 1 && iKpNum == 0) {
								// Once exactly 10 (or 30) characters have been stored, the excerpt
								// is frozen with three dots. A longer line leaves it that way,
								// because the end-of-line copy only runs while iKp is 10 (or 30)
								// or lower.
								if(iKp == 10) {
									System.arraycopy(iRead[0], 0,
											talkNameBuf, 0, iCount);
									talkNameBuf[iCount] = '.';
									talkNameBuf[iCount + 1] = '.';
									talkNameBuf[iCount + 2] = '.';
									for(int j = iCount + 3; j < 66; j++)
										talkNameBuf[j] = 0;
								}
								if(iKp == 30) {
									logMessage("advrun", "iCm=" + iCount);
									System.arraycopy(iRead[0], 0, talkBuf,
											0, iCount);
									talkBuf[iCount] = '.';
									talkBuf[iCount + 1] = '.';
									talkBuf[iCount + 2] = '.';
									for(int j = iCount + 3; j < 186; j++)
										talkBuf[j] = 0;
								}
							}
							iKp++;
						}
						// length of the UTF-8 sequence from its lead byte
						int iTmp;
						if(i < 128)
							iTmp = 1;
						else if(i >= 194 && i <= 223)
							iTmp = 2;
						else if(i >= 224 && i <= 239)
							iTmp = 3;
						else if(i >= 240 && i <= 247)
							iTmp = 4;
						else if(i >= 248 && i <= 251)
							iTmp = 5;
						else if(i >= 252 && i <= 253)
							iTmp = 6;
						else
							iTmp = 0;
						if(iTmp > 0) {
							iRead[0][iCount] = (byte) i;
							for(int j = 1; j < iTmp; j++)
								iRead[0][iCount + j] = scriptBuffer.get();
							iCount += iTmp;
							// replaces the default heroine name with the player's one
							if(iTmp == 3) {
								// iOrgNameCheck counts the matched characters of a fixed
								// three-character sequence. On the third match the nine bytes just
								// stored are overwritten with nameBytesA, and iCount moves by
								// nameBytesA.length - 9, which also handles names longer or
								// shorter than nine bytes.
								if(iOrgNameCheck == 2) {
									if((iRead[0][iCount - 3] & 0xff) == 227
											&& (iRead[0][iCount - 2] & 0xff) == 130
											&& (iRead[0][iCount - 1] & 0xff) == 162) {
										System.arraycopy(nameBytesA, 0, iRead[0],
												iCount - 9, nameBytesA.length);
										iCount += nameBytesA.length - 9;
									}
									iOrgNameCheck = 0;
								} else if(iOrgNameCheck == 1) {
									if((iRead[0][iCount - 3] & 0xff) == 227
											&& (iRead[0][iCount - 2] & 0xff) == 131
											&& (iRead[0][iCount - 1] & 0xff) == 170) {
										iOrgNameCheck = 2;
									} else {
										iOrgNameCheck = 0;
									}
								} else if((iRead[0][iCount - 3] & 0xff) == 227
										&& (iRead[0][iCount - 2] & 0xff) == 130
										&& (iRead[0][iCount - 1] & 0xff) == 162) {
									iOrgNameCheck = 1;
								}
							}
							scriptPos += iTmp - 1;
							iChar++;
						}
					}
					continue;
				}
				iOrgNameCheck = 0;
				continue;
			}
			// Byte 1 ends a line: a name match cannot continue across it, and the excerpt logic
			// for the first line runs here just as it does at the terminator.
			iOrgNameCheck = 0;
			if(bSave && mode == 1 && iKpNum == 0) {
				if(iKp <= 10) {
					System.arraycopy(iRead[0], 0, talkNameBuf, 0, iCount);
					if(iKp == 10) {
						talkNameBuf[iCount] = '.';
						talkNameBuf[iCount + 1] = '.';
						talkNameBuf[iCount + 2] = '.';
						for(int j = iCount + 3; j < 66; j++)
							talkNameBuf[j] = 0;
					} else {
						for(int j = iCount; j < 66; j++)
							talkNameBuf[j] = 0;
					}
				}
				if(iKp <= 30) {
					System.arraycopy(iRead[0], 0, talkBuf, 0, iCount);
					if(iKp == 30) {
						talkBuf[iCount] = '.';
						talkBuf[iCount + 1] = '.';
						talkBuf[iCount + 2] = '.';
						for(int j = iCount + 3; j < 186; j++)
							talkBuf[j] = 0;
					} else {
						for(int j = iCount; j < 186; j++)
							talkBuf[j] = 0;
					}
				}
			}
			try {
				String sKandTmp = new String(iRead[0], 0, iCount,
						"UTF-8");
				sCmd = (new StringBuilder())
						.append(sCmd)
						.append(sKandTmp)
						.append("\n")
						.toString();
				if(bSave) {
					if(charaMode != 0 && charaMode != 98
							&& charaMode != 97) {
						if(iKpNum == 0) {
							if(inQuote) {
								logText.append("（");
								talkBuffer.append("（");
							} else {
								logText.append("　");
								talkBuffer.append("「");
							}
						}
					} else if(iKpNum != 0 && sKandTmp.startsWith("　")) {
						sKandTmp = sKandTmp.substring(1);
					}
					logText.append((new StringBuilder())
							.append(sKandTmp)
							.append("<br>\n")
							.toString());
					talkBuffer.append((new StringBuilder())
							.append(sKandTmp).append("\n")
							.toString());
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Resets the per-line counters. iKpNum counts finished lines, so only the first line
			// (iKpNum 0) gets an opening bracket and an excerpt.
			iChar = 0;
			iRead[0][iCount] = 0;
			iKpNum++;
			iCount = 0;
			// Only debuggable builds stop at a fourth line; other builds keep reading.
			if(OHActivity.debuggable && iKpNum == 3)
				break;
		}
		// Reached only through the break above. It reports the page in dialog 104011, turns
		// skipping off and returns five newlines instead of the text.
		logMessage("AdvRun#getText", (new StringBuilder())
				.append("４行の台詞があります:adv")
				.append(chapter).append(":label=").append(label)
				.append(":pages=").append(page).toString());
		removeDialog(104011);
		showDialog(104011);
		skipMode = 0;
		talkBuffer.append("\n\n");
		sCmd = "\n\n\n\n\n";
		return sCmd;
	}

	/**
	 * Decodes bgData again on each call and draws it at the origin; every caller checks that
	 * bgData is not null first.
	 */
	private void drawBackground(Canvas canvas) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPurgeable = true;
		canvas.drawBitmap(
				BitmapFactory.decodeByteArray(bgData, 0, bgData.length,
						opt), 0.0F, 0.0F, null);
	}

	/**
	 * Click handler for a choice button. All buttons are hidden first. The tapped view is then
	 * matched by identity: a greyed choice (label 0) shows the buttons again, and any other choice
	 * is logged, stored in labelLog as -1-i (index 2 gives -3) and recorded as "selected", after
	 * which the run jumps to its label and resumes.
	 */
	static void selectChoice(AdvRun run, View view) {
		for(int i = 0; i < 7; i++)
			run.choiceButtons[i].setVisibility(View.GONE);
		run.choiceLayout.setVisibility(View.GONE);
		if(mode == 8) {
			int i;
			for(i = 0; i < 7 && run.choiceButtons[i] != view; i++) {
			}
			if(i < run.choiceCount) {
				if(run.choiceLabelIds[i] == 0) {
					for(int j = 0; j < run.choiceCount; j++)
						run.choiceButtons[j].setVisibility(View.VISIBLE);
					run.choiceLayout.setVisibility(View.VISIBLE);
					return;
				}
				logText.append("<br>\n<font color='#369eb2'>［"
						+ run.choiceLabelNames[i]
						+ "］</font><br>\n<br>\n");
				// Keeps the screen awake again when skipping goes on past the choice, since
				// showing the choices cleared that flag.
				if(skipMode != 0)
					run.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				mode = 1;
				int newLabelLog[] = new int[labelLog.length + 1];
				System.arraycopy(labelLog, 0, newLabelLog, 0, labelLog.length);
				newLabelLog[labelLog.length] = -1 - i;
				labelLog = newLabelLog;
				try {
					SaveDataHelper.insertRecord("selected", chapter, label, i);
				} catch (Exception exception) {
				}
				jumpToLabel(run.choiceLabelIds[i], false);
				run.handler.postDelayed(run, 0L);
			}
		}
	}

	/**
	 * Scans the label/offset pairs in order and uses the first match. If saveRet is set, the
	 * current scriptPos is pushed onto callStack first. When no label matches it returns false and
	 * leaves scriptPos unchanged.
	 */
	private static boolean jumpToLabel(int newLabel, boolean saveRet) {
		boolean bCheck = false;
		for(int i = 0; i < scriptJumps.length; i += 2)
			if(scriptJumps[i] == newLabel) {
				if(saveRet) {
					int newRet[] = new int[callStack.length + 1];
					System.arraycopy(callStack, 0, newRet, 0,
							callStack.length);
					newRet[callStack.length] = scriptPos;
					callStack = newRet;
				}
				scriptPos = scriptJumps[i + 1];
				scriptBuffer.position(scriptPos);
				bCheck = true;
				break;
			}

		return bCheck;
	}

	public static boolean loadImage(ImageView iv, String name) {
		return decodeImage(iv, name);
	}

	public static boolean loadSaveData(byte buf[]) {
		// GameFileStore.loadSaveBytes gives null for a save whose checksum fails: a broken save.
		return buf != null && parseSaveData(buf);
	}

	public static byte[] buildSaveData() {
		return serializeSave();
	}

	static void markExitRequested(AdvRun run) {
		run.exitRequested = true;
	}

	/**
	 * Reads and decodes the named file, draws it into the shared bgCanvasBitmap (creating both
	 * stage bitmaps if needed) and shows it in iv. It returns true once the file is read, even if
	 * decoding failed and iv got a null bitmap.
	 */
	public static boolean decodeImage(ImageView iv, String name) {
		boolean bCheck = false;
		byte imageBuf[] = GameFileStore.readFile(name);
		if(imageBuf != null) {
			Bitmap bm = BitmapFactory.decodeByteArray(imageBuf, 0,
					imageBuf.length);
			allocBitmaps();
			Bitmap useBitmap = bgCanvasBitmap;
			if(bm != null)
				new Canvas(useBitmap).drawBitmap(bm, 0.0F, 0.0F, null);
			if(iv != null) {
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iv.setImageBitmap(bm);
			}
			System.gc();
			bCheck = true;
		} else {
			System.gc();
		}
		return bCheck;
	}

	/**
	 * Little-endian layout: chapter at 0, label at 2, page at 6, single bytes from 8 to 26,
	 * voiceId at 27, seId at 31, favorValues from 33, flagValues from 289, heroine name at 571 (24
	 * bytes), talkNameBuf at 758, label count at 895, label ints from 897. A save with 3 labels is
	 * therefore 909 bytes long.
	 */
	private static boolean parseSaveData(byte buf[]) {
		ByteBuffer wrapped = ByteBuffer.wrap(buf);
		wrapped.order(ByteOrder.LITTLE_ENDIAN);
		chapter = 0xffff & wrapped.getShort();
		label = wrapped.getInt();
		page = 0xffff & wrapped.getShort();
		charaMode = 0xff & wrapped.get();
		transitionMode = 0xff & wrapped.get();
		// A restored save applies its transition on the next background compose.
		bgEffect = transitionMode;
		charaPos[0] = 0xff & wrapped.get();
		charaPos[1] = 0xff & wrapped.get();
		bgCode[0] = 0xff & wrapped.get();
		bgCode[1] = 0xff & wrapped.get();
		charaSlots[0][0] = 0xff & wrapped.get();
		charaSlots[0][1] = 0xff & wrapped.get();
		charaSlots[0][2] = 0xff & wrapped.get();
		charaSlots[0][3] = 0xff & wrapped.get();
		charaSlots[0][4] = 0xff & wrapped.get();
		charaSlots[0][5] = 0xff & wrapped.get();
		charaSlots[1][0] = 0xff & wrapped.get();
		charaSlots[1][1] = 0xff & wrapped.get();
		charaSlots[1][2] = 0xff & wrapped.get();
		charaSlots[1][3] = 0xff & wrapped.get();
		charaSlots[1][4] = 0xff & wrapped.get();
		charaSlots[1][5] = 0xff & wrapped.get();
		bgmId = 0xff & wrapped.get();
		voiceId = wrapped.getInt();
		seId = 0xffff & wrapped.getShort();
		for(int i = 0; i < 128; i++)
			favorValues[i] = 0xffff & wrapped.getShort();

		for(int i = 0; i < 128; i++)
			flagValues[i] = 0xffff & wrapped.getShort();

		int iRead;
		// The name ends at the first zero byte or at offset 595. An empty name falls back to the
		// default.
		for(iRead = 571; iRead < 595 && buf[iRead] != 0; iRead++) {
		}

		try {
			if(iRead > 571)
				heroineName = new String(buf, 571, iRead - 571,
						"UTF-8");
			else
				heroineName = "アリア";
		} catch (Exception e) {
			return false;
		}
		System.arraycopy(buf, 758, talkNameBuf, 0, 66);
		logMessage("advrun#readSaveData", (new StringBuilder())
				.append("bySvTalk=").append(talkNameBuf[0])
				.toString());
		logMessage("advrun.readSaveData", (new StringBuilder())
				.append("bySvTalk=").append(new String(talkNameBuf))
				.toString());
		// Gap bytes are skipped by absolute position, so the fields above can change without
		// moving the label log.
		wrapped.position(895);
		int iSvLabels = 0xffff & wrapped.getShort();
		labelLog = new int[iSvLabels];
		for(int i = 0; i < iSvLabels; i++)
			labelLog[i] = wrapped.getInt();

		logMessage("AdrRun.resdSaveData", (new StringBuilder())
				.append("iSvChapter=").append(chapter).append(":label=")
				.append(label).append(":pages=").append(page)
				.toString());
		logMessage("AdrRun.resdSaveData", (new StringBuilder())
				.append("iSvLogBuf.len = ").append(labelLog.length)
				.toString());
		for(int j = 0; j < labelLog.length; j++)
			logMessage("AdrRun.resdSaveData", (new StringBuilder())
					.append("iSvLogBuf[").append(j).append("] = ")
					.append(labelLog[j]).toString());

		return true;
	}

	/**
	 * Creates the two 1280x720 stage bitmaps only if they are missing. They are static, so they
	 * outlive the activity until onDestroy nulls them, and the next call creates them again.
	 */
	private static void allocBitmaps() {
		if(bgCanvasBitmap == null)
			bgCanvasBitmap = Bitmap.createBitmap(1280, 720,
					Bitmap.Config.ARGB_8888);
		if(bgBackBitmap == null)
			bgBackBitmap = Bitmap.createBitmap(1280, 720,
					Bitmap.Config.ARGB_8888);
	}

	/**
	 * Reloads and draws one character slot from charaSlots onto the back canvas. A read that
	 * throws clears the slot and shows error dialog 90000; a read that returns null clears it too.
	 */
	private void loadCharaImage(int num) {
		try {
			String name = String.format("ch%02d%02d%02d%d%d.png",
					Integer.valueOf(charaSlots[num][1]),
					Integer.valueOf(charaSlots[num][2]),
					Integer.valueOf(charaSlots[num][3]),
					Integer.valueOf(charaSlots[num][4]),
					Integer.valueOf(charaSlots[num][5]));
			if((charaData[num] = GameFileStore.readFile(name)) == null)
				charaSlots[num][0] = 0;
		} catch (Exception e) {
			charaSlots[num][0] = 0;
			pendingMessage = (new StringBuilder()).append("エラー:\n")
					.append(e.toString()).toString();
			showDialog(90000);
		}
		// Placement: code 3 goes to leftCharaX, code 2 to rightCharaX, and anything else to
		// centerCharaX when the third name number is 30 or more, otherwise to defaultCharaX.
		if(charaSlots[num][0] != 0) {
			int posX;
			if(charaSlots[num][0] == 3)
				posX = leftCharaX;
			else if(charaSlots[num][0] == 2)
				posX = rightCharaX;
			else if(charaSlots[num][3] >= 30)
				posX = centerCharaX;
			else
				posX = defaultCharaX;
			// The background is first repainted on the front canvas. A pending black or white
			// effect then blanks the back bitmap, and the sprite is drawn on the back canvas over
			// whatever it holds.
			if(bgData != null) {
				drawBackground(bgCanvas);
				if(bgEffect == 1)
					bgBackBitmap.eraseColor(android.graphics.Color.BLACK);
				if(bgEffect == 3)
					bgBackBitmap.eraseColor(android.graphics.Color.WHITE);
			}
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPurgeable = true;
			Bitmap tmpBm = BitmapFactory.decodeByteArray(
					charaData[num], 0, charaData[num].length, opt);
			bgBackCanvas.drawBitmap(tmpBm, posX, 0.0F, null);
			tmpBm.recycle();
		}
	}

	/**
	 * When page is 0 and a save image exists, that image is returned as it is, so saving at a
	 * choice point restores to the start of the choice. Otherwise a new buffer of 897 + 4 x
	 * labelLog.length bytes is built in the layout parseSaveData reads.
	 */
	private static byte[] serializeSave() {
		logMessage("AdrRun.makeSaveData", (new StringBuilder())
				.append("label=").append(label).append(":pages=")
				.append(page).append(":data=")
				.append(saveData).toString());
		if(page != 0 || saveData == null) {
			byte buf[] = new byte[labelLog.length * 4 + 897];
			ByteBuffer wrapped = ByteBuffer.wrap(buf);
			wrapped.order(ByteOrder.LITTLE_ENDIAN);
			// Values are narrowed to bytes or shorts and read back unsigned: a favor value of -1
			// is stored as 0xFFFF and comes back as 65535.
			wrapped.putShort((short) chapter);
			wrapped.putInt(label);
			wrapped.putShort((short) page);
			wrapped.put((byte) charaMode);
			wrapped.put((byte) transitionMode);
			wrapped.put((byte) charaPos[0]);
			wrapped.put((byte) charaPos[1]);
			// At page 0 the background bytes are written as zero, so a save made at a label start
			// does not restore a background.
			if(page == 0)
				wrapped.putShort((short) 0);
			else {
				wrapped.put((byte) bgCode[0]);
				wrapped.put((byte) bgCode[1]);
			}
			wrapped.put((byte) charaSlots[0][0]);
			wrapped.put((byte) charaSlots[0][1]);
			wrapped.put((byte) charaSlots[0][2]);
			wrapped.put((byte) charaSlots[0][3]);
			wrapped.put((byte) charaSlots[0][4]);
			wrapped.put((byte) charaSlots[0][5]);
			wrapped.put((byte) charaSlots[1][0]);
			wrapped.put((byte) charaSlots[1][1]);
			wrapped.put((byte) charaSlots[1][2]);
			wrapped.put((byte) charaSlots[1][3]);
			wrapped.put((byte) charaSlots[1][4]);
			wrapped.put((byte) charaSlots[1][5]);
			wrapped.put((byte) bgmId);
			wrapped.putInt(voiceId);
			wrapped.putShort((short) seId);
			for(int i = 0; i < 128; i++)
				wrapped.putShort((short) favorValues[i]);

			for(int i = 0; i < 128; i++)
				wrapped.putShort((short) flagValues[i]);

			try {
				byte tmp[] = heroineName.getBytes("UTF-8");
				System.arraycopy(tmp, 0, buf, 571, tmp.length);
			} catch (Exception exception) {
			}
			System.arraycopy(talkNameBuf, 0, buf, 758, 66);
			wrapped.position(895);
			wrapped.putShort((short) labelLog.length);
			for(int j = 0; j < labelLog.length; j++)
				wrapped.putInt(labelLog[j]);

			return buf;
		}
		return saveData;
	}

	/**
	 * Voice handling for a tap or a finished voice. In mode 7 the voice keeps playing while more
	 * text lies past the current stop; in other cases it is stopped. If run() had deferred because
	 * a voice was playing, it is rescheduled after textSpeed*10+1000 ms (1600 ms at speed 60) and
	 * true is returned.
	 */
	final boolean pollVoiceState() {
		boolean ctlCheck = false;
		if(voicePlaying) {
			if(mode == 7 && oneEnd != 0 && oneEnd > stopPos)
				return ctlCheck;
			GameFileStore.stopVoice();
			voicePlaying = false;
		}
		if(voicePending) {
			voicePending = false;
			if(mode == 1)
				handler.postDelayed(this, textSpeed * 10L + 1000L);
			ctlCheck = true;
		}
		return ctlCheck;
	}

	/**
	 * Tap handling for the modes that need one. It returns false for the modes it does not handle,
	 * and onPrepareOptionsMenu then takes over. A true result from pollVoiceState in mode 1 turns
	 * the tap into a tap-wait instead of resuming the script.
	 */
	final boolean advanceFrame() {
		boolean bCheck = true;
		if(pollVoiceState() && mode == 1) {
			fadeInText();
			dirtyRect = new Rect(rectLeft, rectTop, rectRight, rectBottom);
			talkView.invalidate(dirtyRect);
		} else {
			switch(mode) {
				case 2:
					// Tapping while text types shows the rest of the page at once by moving
					// talkDrawPos through lineStarts to the end.
					while(talkDrawPos < talkFull.length()) {
						talkDrawPos = lineStarts[curLine + 1];
						while(talkDrawPos < lineStarts[curLine + 2]) {
							talkDrawPos = lineStarts[curLine + 2];
							curLine++;
						}
						lineTick = 0;
					}
					if(talkDrawPos == oneEnd)
						stopPos = oneEnd;
					fadeInText();
					dirtyRect = new Rect(rectLeft, rectTop, rectRight,
							rectBottom);
					talkView.invalidate(dirtyRect);
					return bCheck;

				case 5:
					talkView.setVisibility(View.VISIBLE);
					optionView.setVisibility(View.GONE);
					fadeInText();
					talkView.invalidate(dirtyRect);
					return bCheck;

				case 6:
					choiceLayout.setVisibility(View.VISIBLE);
					mode = 8;
					talkView.invalidate(dirtyRect);
					return bCheck;

				case 9:
					// Setting the step to the last one makes the next run() finish the transition
					// at once.
					fxStep = fxSteps;
					break;

				case 10:
					break;

				// Tapping during a sound-effect wait stops the effect and resumes the script.
				case 13:
					GameFileStore.stopSe();
					seActive = false;
					seId = 0;
					mode = 1;
					break;

				default:
					return false;
			}
			handler.postDelayed(this, 0L);
		}
		return bCheck;
	}

	/**
	 * Splits talkBuffer into lines of at most 40 characters into talkFull and lineStarts. i1
	 * counts the characters removed so far (leading narration spaces and trailing spaces), so
	 * talkBuffer is indexed at lineStarts + i1. A script newline turns into a space in talkFull.
	 * For a single line "abc\n", talkFull becomes "abc ", lineStarts[1] is 4 and lineCount is 0.
	 */
	private void wrapText() {
		oneEnd = 0;
		stopPos = 0;
		lineTick = 0;
		curLine = 0;
		talkFull = "";
		lineWrapWidth = 40;
		talkX = (int) talkX;
		lineStarts = new int[talkBuffer.length()];
		lineStarts[0] = 0;
		int i1 = 0;
		for(int i = 1; i < talkBuffer.length(); i++) {
			lineStarts[i] = talkBuffer.indexOf("\n", lineStarts[i - 1] + i1)
					- i1;
			lineBreakFlag = true;
			if(lineStarts[i] < 0) {
				lineStarts[i] = talkBuffer.length() - i1;
			}
			if(lineStarts[i] > lineStarts[i - 1] + lineWrapWidth) {
				lineStarts[i] = lineStarts[i - 1] + lineWrapWidth;
				lineBreakFlag = false;
			}
			if(talkBuffer.substring(lineStarts[i - 1] + i1,
					lineStarts[i - 1] + i1 + 1).equals("　")
					&& noNameFlag) {
				i1++;
				lineStarts[i]--;
			}
			// keeps closing punctuation on the line it ends
			for(int ikk = 0; ikk != 2
					&& (talkBuffer.substring(lineStarts[i] + i1,
							lineStarts[i] + i1 + 1).equals("）")
					|| talkBuffer.substring(lineStarts[i] + i1,
							lineStarts[i] + i1 + 1).equals("』")
					|| talkBuffer.substring(lineStarts[i] + i1,
							lineStarts[i] + i1 + 1).equals("。")
					|| talkBuffer.substring(lineStarts[i] + i1,
							lineStarts[i] + i1 + 1).equals("、")
					|| talkBuffer.substring(lineStarts[i] + i1,
							lineStarts[i] + i1 + 1).equals("…")
					|| talkBuffer.substring(lineStarts[i] + i1,
							lineStarts[i] + i1 + 1).equals("！")
					|| talkBuffer.substring(lineStarts[i] + i1,
							lineStarts[i] + i1 + 1).equals("？")); ikk++)
				lineStarts[i]++;

			// An opening 『 at the end of a line moves down to the next line.
			if(talkBuffer.substring(lineStarts[i] - 1 + i1,
					lineStarts[i] + i1).equals("『"))
				lineStarts[i]--;
			int ikk = 0;
			// Trailing half-width and full-width spaces are trimmed from the line, and ikk adds
			// them to i1 so later indexes skip them.
			while(lineStarts[i] > lineStarts[i - 1]
					&& (talkBuffer.substring(lineStarts[i] - 1 + i1,
							lineStarts[i] + i1).equals(" ")
					|| talkBuffer.substring(lineStarts[i] - 1 + i1,
							lineStarts[i] + i1).equals("　"))) {
				lineStarts[i]--;
				ikk++;
			}
			talkFull = (new StringBuilder())
					.append(talkFull)
					.append(talkBuffer.substring(lineStarts[i - 1] + i1,
							lineStarts[i] + i1)).toString();
			i1 += ikk;
			// Only a real newline adds a space to talkFull. lineStarts[i] grows by one so it stays
			// aligned with the extra character.
			if(lineBreakFlag) {
				talkFull = (new StringBuilder()).append(talkFull)
						.append(" ").toString();
				lineStarts[i]++;
				lineBreakFlag = false;
			}
			if(lineStarts[i] >= talkBuffer.length() - i1) {
				lineCount = i - 1;
				return;
			}
		}
	}

	/**
	 * Sets stopPos, where typing pauses for a tap; a page shows three lines at a time. For a new
	 * 5-line page (lineCount 4), the first stop is lineStarts[3] and oneEnd is lineStarts[5],
	 * which marks that text remains. Later calls move the stop to the next multiple of three lines
	 * or to the end.
	 */
	final void updateStopPoint() {
		if(stopPos == 0) {
			if(lineCount > 2) {
				// Only one m in 1..3 makes curLine + m a multiple of 3, so the stop lands on the
				// next three-line boundary.
				for(int m = 1; m < 4; m++)
					if(curLine != 0 && (curLine + m) % 3 == 0) {
						stopPos = lineStarts[curLine + m];
					} else if(curLine == 0) {
						stopPos = lineStarts[3];
						oneEnd = lineStarts[lineCount + 1];
					}
				return;
			}
			stopPos = lineStarts[lineCount + 1];
		} else if(oneEnd != 0 && talkDrawPos >= stopPos) {
			logMessage(
					"advrun.stop3",
					(new StringBuilder())
							.append("oneEnd=")
							.append(oneEnd)
							.append(":iTalkDrawPos=")
							.append(talkDrawPos)
							.append(":oneStop=")
							.append(stopPos)
							.append(":lineNum=")
							.append(lineCount)
							.append(":clCur=")
							.append(curLine)
							.toString());
			// After the first stop, the stop moves two lines on, or three when a hard line break
			// falls at that boundary. Near the end it is clamped to the end of the text.
			if(lineCount > curLine + 2) {
				String s = talkFull
						.substring(lineStarts[curLine + 2] - 1,
								lineStarts[curLine + 2]);
				if(s.equals("\n")) {
					if(lineCount > curLine + 3) {
						stopPos = lineStarts[curLine + 3];
					} else {
						stopPos = lineStarts[lineCount + 1];
					}
				} else if(lineCount > curLine + 2) {
					stopPos = lineStarts[curLine + 2];
				} else {
					stopPos = lineStarts[lineCount + 1];
				}
			} else {
				stopPos = lineStarts[lineCount + 1];
				logMessage("advrun.stop3", (new StringBuilder())
						.append("st3:oneStop=").append(stopPos)
						.toString());
			}
		}
	}

	/**
	 * Enters the tap-wait (mode 7) and blinks the next marker: alpha 0 to 1 over 2 s, reversing
	 * forever. The marker stays hidden while skipping, except on an unread page in read-only skip.
	 */
	final void fadeInText() {
		mode = 7;
		AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
		animation.setDuration(2000L);
		animation.setRepeatMode(android.view.animation.Animation.REVERSE);
		animation.setRepeatCount(-1);
		nextView.startAnimation(animation);
		if(lineTick != 0)
			lineTick = 0;
		if(talkView != null)
			talkView.setVisibility(View.VISIBLE);
		if(nextView != null)
			if(skipMode == 0 || skipMode == 1 && !passed)
				nextView.setVisibility(View.VISIBLE);
			else
				nextView.setVisibility(View.GONE);
	}

	/**
	 * Loads adv%03d.CSR (chapter 5 gives adv005.CSR). A missing file, a read error or any other
	 * failure shows dialog 104002, 104003 or 104004 with errorDetail and returns false. A file
	 * without the eight-byte signature also returns false, and shows nothing.
	 */
	private boolean loadScriptFile() {
		boolean bCheck = false;
		String fileName = String.format("adv%03d.CSR",
				Integer.valueOf(chapter));
		int iScript;
		byte command[];
		try {
			GameFileStore fs = new GameFileStore(fileName);
			iScript = fs.remainingSize();
			command = new byte[iScript];
			fs.readDecoded(command);
		} catch (FileNotFoundException e) {
			errorDetail = fileName;
			showDialog(104002);
			return bCheck;
		} catch (IOException e) {
			errorDetail = fileName;
			showDialog(104003);
			return bCheck;
		} catch (Exception e) {
			errorDetail = e.toString();
			showDialog(104004);
			return bCheck;
		}
		String checkStr = new String(command, 0, 8);
		if(checkStr.compareTo("CSR1.00\0") == 0) {
			ByteBuffer wrapped = ByteBuffer.wrap(command);
			wrapped.order(ByteOrder.LITTLE_ENDIAN);
			// The int at offset 8 is where the script body starts; the ints from offset 12 up to
			// it form the jump table. A body start of 28 gives (28 - 12) / 4 = 4 ints, which is
			// two label pairs. The body is copied to its own buffer, so table offsets count from
			// the body start.
			int iJump = wrapped.getInt(8);
			scriptBuffer = ByteBuffer.allocate(iScript - iJump);
			scriptBuffer.order(ByteOrder.LITTLE_ENDIAN);
			scriptBuffer.put(command, iJump, iScript - iJump);
			scriptJumps = new int[(iJump - 12) / 4];
			for(int i = 0; i * 4 + 12 < iJump; i++)
				scriptJumps[i] = wrapped.getInt(i * 4 + 12);

			scriptPos = 0;
			// Replay for a loaded save. Each labelLog entry moves the script through a silent
			// runScript pass. A pending conditional (loadCalc) is treated as taken only if the
			// next entry equals its label. Otherwise the run continues past it, and the entry is
			// tried again unless it is the 0 that marks "not taken".
			if(mode == 20) {
				logMessage(
						"AduRun#laodSnr",
						(new StringBuilder())
								.append(label)
								.append(":")
								.append(page)
								.append(":len=")
								.append(labelLog.length)
								.toString());
				loadedLabel = label;
				loadedPage = page;
				loadCalc = -1;
				// replays the logged labels to rebuild the loaded state
				for(int i = 0; i < labelLog.length; i++) {
					int labelNum = labelLog[i];
					logMessage("AdvRun#loadSnr", (new StringBuilder())
							.append("i1=").append(i).append(":mLoadCalc=")
							.append(loadCalc).append(":label=")
							.append(labelNum).toString());
					if(loadCalc >= 0
							&& (labelNum <= 0 || loadCalc != labelNum)) {
						if(labelNum != 0)
							i--;
						loadCalc = -1;
						runScript();
					} else if(labelNum >= 0) {
						// The six extra bytes step over the label command at the jump target,
						// which would otherwise append the label to labelLog a second time. A
						// single-entry log at page 0 starts from offset 0 instead.
						if(jumpToLabel(labelNum, false)
								&& (labelLog.length > 1 || page > 0))
							scriptPos += 6;
						else
							scriptPos = 0;
						page = 0;
						label = labelNum;
						loadCalc = -1;
						runScript();
					} else {
						// Choice entries only rebuild the log line for the chosen text; the jump
						// itself comes from the next label entry.
						int iSel = -labelLog[i] - 1;
						if(choiceCount > 0 && iSel < choiceCount)
							logText.append("<br>\n<font color='#369eb2'>［"
									+ choiceLabelNames[iSel]
									+ "］</font><br>\n<br>\n");
					}
				}

				if(loadCalc >= 0) {
					loadCalc = -1;
					runScript();
				}
			}
			// After replay, the restored background, sprites and music are drawn and started from
			// the final state, and the run switches to mode 1.
			if(bgData != null)
				drawBackground(bgBackCanvas);
			if(bgCode[0] != 0) {
				bgChanged = true;
				loadBackgroundImage();
				decodeBackground();
				refreshView();
			}
			if(charaSlots[0][0] != 0) {
				loadCharaImage(0);
				bgDirty = true;
			}
			if(charaSlots[1][0] != 0) {
				loadCharaImage(1);
				bgDirty = true;
			}
			if(bgmId > 0 && bgmEnabled)
				GameFileStore.playBgmLoop(String.format("bgm%02d.ogg",
						Integer.valueOf(bgmId)));
			mode = 1;
			return true;
		}
		return bCheck;
	}

	/**
	 * Runs commands until a command has to wait or the buffer ends. Each command is a group byte
	 * and an opcode byte followed by operands. Most display and sound effects act only in mode 1,
	 * so a replay in mode 20 reads the same bytes but only updates state.
	 */
	private void runScript() {
		scriptBuffer.position(scriptPos);
		int iMinPos = scriptBuffer.position();
		int iMaxPos = scriptBuffer.limit();
		for(; iMinPos < iMaxPos; iMinPos = scriptPos) {
			switch(scriptBuffer.get()) {
				case 1: {
					byte cmd1 = scriptBuffer.get();
					logMessage("advrun", (new StringBuilder())
							.append("cmd2=").append(cmd1).toString());
					switch(cmd1) {
						// Plain jump. During replay it stops instead, because the next labelLog
						// entry supplies the target.
						case 0: {
							int newLabel = scriptBuffer.getInt();
							scriptPos += 6;
							if(mode != 20) {
								jumpToLabel(newLabel, false);
								break;
							}
							return;
						}

						case 1: {
							int newLabel = scriptBuffer.getInt();
							scriptPos += 6;
							jumpToLabel(newLabel, true);
							break;
						}

						// End of the chapter: marks the page passed, sets a black effect and
						// enters mode 12, which run() handles by loading the next chapter or
						// leaving.
						case 2:
							scriptPos += 2;
							mode = 12;
							try {
								SaveDataHelper.database = dbHelper
										.getReadableDatabase();
								if(!(passed = SaveDataHelper.hasRecord("passed",
										chapter, label, page)))
									SaveDataHelper.insertRecord("passed",
											chapter, label, page);
							} catch (Exception exception) {
							}
							bgEffect = 1;
							endPage = page;
							return;

						case 3:
							scriptPos += 2;
							break;

						case 5:
							scriptPos += 3;
							break;

						// Timed wait of an unsigned 16-bit number of ms. It is skipped while
						// skipping with instant text; otherwise mode 10 holds until the posted
						// run().
						case 7: {
							short time = scriptBuffer.getShort();
							scriptPos += 4;
							if(mode == 1 && (textSpeed != 0L || skipMode == 0)) {
								mode = 10;
								handler.postDelayed(this, time & 0xffff);
								return;
							}
							break;
						}

						case 8:
							scriptPos += 4;
							break;

						// Music change. 0 stops it. When a fade is pending, the script resumes
						// only after GameFileStore.fadeValue() ms, which keeps the next command
						// from starting over the fade.
						case 10:
							bgmId = scriptBuffer.get() & 0xff;
							scriptPos += 3;
							if(mode == 1) {
								logMessage("AdvRun#playSnr", (new StringBuilder())
										.append("bgm=").append(bgmId).toString());
								if(bgmId == 0)
									GameFileStore.stopBgm();
								else if(bgmEnabled)
									GameFileStore.playBgm(String.format("bgm%02d.ogg",
											Integer.valueOf(bgmId)),
											endingStage == 0);
								if(bgmEnabled && (textSpeed != 0L || skipMode == 0)) {
									long iWaitFade = GameFileStore.fadeValue();
									if(iWaitFade > 0L) {
										logWithCaller((new StringBuilder())
												.append("fadewait=").append(iWaitFade)
												.toString());
										handler.postDelayed(this, iWaitFade);
										return;
									}
								}
							}
							break;

						case 12: {
							short fadeTime = scriptBuffer.getShort();
							scriptPos += 4;
							if(mode == 1) {
								GameFileStore.setFadeDelay(fadeTime);
								bgmId = 0;
								GameFileStore.stopBgm();
							}
							break;
						}

						case 20:
							seId = scriptBuffer.get() & 0xff;
							scriptPos += 3;
							logMessage("playSe", (new StringBuilder()).append(seId)
									.toString());
							if(mode == 1) {
								if(seId == 0) {
									seActive = false;
									GameFileStore.stopSe();
								} else if(seEnabled) {
									seActive = true;
									GameFileStore.playSe(String.format("se%03d.ogg",
											Integer.valueOf(seId)));
								}
							}
							break;

						// Waits for the current sound effect: onCompletion for player 1, or a tap
						// in advanceFrame, returns to mode 1.
						case 22:
							scriptPos += 2;
							if(mode == 1 && seActive) {
								mode = 13;
								return;
							}
							break;

						// The voice id is only stored here; the next text page plays it.
						case 30:
							voiceId = scriptBuffer.getInt();
							scriptPos += 6;
							break;

						case 31:
							scriptPos += 4;
							break;

						// Picks the highest of favorValues[11..14] (opcode 40) or [11..15] (41);
						// ties keep the earlier index. It stores index - 10 in favorValues[3]:
						// values 5, 9, 9, 2 at 11..14 give 12 and store 2.
						case 40:
						case 41:
							scriptPos += 2;
							if(mode == 1) {
								int iStart = 11;
								int iLim = cmd1 == 40 ? 14 : 15;
								for(int p = 12; p <= iLim; p++) {
									logMessage(
											"週計算",
											(new StringBuilder())
													.append("st=")
													.append(iStart)
													.append("=")
													.append(favorValues[iStart])
													.append(":ed=").append(p)
													.append("=")
													.append(favorValues[p])
													.toString());
									if(favorValues[iStart] < favorValues[p])
										iStart = p;
								}

								favorValues[3] = iStart - 10;
								logMessage(
										"週計算",
										(new StringBuilder())
												.append("デート=")
												.append(favorValues[3])
												.toString());
							}
							break;

						default:
							scriptPos++;
							break;
					}
					break;
				}

				case 2: {
					byte cmd2 = scriptBuffer.get();
					switch(cmd2) {
						// Background change. Outside mode 1, number 100 moves scriptPos back to
						// the start of the command and stops, so replay halts there and the
						// command runs for real later.
						case 0: {
							int bgNo = scriptBuffer.get() & 0xff;
							int bgSub = scriptBuffer.get() & 0xff;
							scriptPos += 4;
							if(mode != 1) {
								if(bgNo == 100) {
									scriptPos -= 4;
									return;
								}
								break;
							}
							bgEffect = 0;
							transitionMode = 0;
							// The previous background is remembered unless a 220+ image replaces
							// another 220+ image, so saveCurrentState can return to the image
							// shown before those.
							if(bgNo >= 220 || bgCode[0] < 220) {
								savedBgCode[0] = bgCode[0];
								savedBgCode[1] = bgCode[1];
							}
							bgCode[0] = bgNo;
							bgCode[1] = bgSub;
							bgChanged = true;
							loadBackgroundImage();
							// The first change since the last refresh draws the new background at
							// once and empties both sprite slots.
							if(!bgDirty) {
								bgDirty = true;
								if(bgData != null)
									drawBackground(bgCanvas);
								charaSlots[0][0] = 0;
								charaSlots[1][0] = 0;
							}
							break;
						}

						// Sprite command with five parameter bytes (7 bytes in all). Opcode 2
						// fills the right slot, 3 the left slot and 4 a centered slot 0 that also
						// clears slot 1. A third number of 30 or more forces 4. Opcode 6 reuses
						// the slot already showing the same first number, or picks a free
						// position.
						case 2:
						case 3:
						case 4:
						case 6: {
							savedCharaFlag = false;
							int slot = scriptBuffer.get() & 0xff;
							int group = scriptBuffer.get() & 0xff;
							int eye = scriptBuffer.get() & 0xff;
							int mouthA = scriptBuffer.get() & 0xff;
							int mouthB = scriptBuffer.get() & 0xff;
							scriptPos += 7;
							if(mode == 1) {
								bgDirty = true;
								if(eye >= 30)
									cmd2 = 4;
								if(cmd2 == 6) {
									if(charaSlots[0][0] != 0
											&& charaSlots[0][1] == slot)
										cmd2 = (byte) charaSlots[0][0];
									else if(charaSlots[1][0] != 0
											&& charaSlots[1][1] == slot)
										cmd2 = (byte) charaSlots[1][0];
									else if(charaSlots[0][0] == 0) {
										if(charaSlots[1][0] == 0)
											cmd2 = 4;
										else
											cmd2 = 3;
									} else if(charaSlots[0][0] != 4
											&& charaSlots[1][0] == 0)
										cmd2 = 2;
									else
										cmd2 = 4;
								}
								// Unless a right sprite is only being added beside an existing
								// left one, the back canvas is rebuilt from black, white or the
								// background before the sprites are redrawn.
								if(cmd2 != 2 || charaSlots[0][0] == 4
										|| charaSlots[1][0] != 0) {
									switch(transitionMode) {
										case 1:
											bgBackBitmap
													.eraseColor(android.graphics.Color.BLACK);
											break;

										case 3:
											bgBackBitmap
													.eraseColor(android.graphics.Color.WHITE);
											break;

										default:
											if(bgData != null) {
												drawBackground(bgBackCanvas);
												break;
											}
											bgBackBitmap
													.eraseColor(android.graphics.Color.BLACK);
											break;
									}
								}
								if(cmd2 != 3 && cmd2 != 4) {
									if(charaSlots[0][1] == slot)
										charaSlots[0][0] = 0;
								} else {
									if(charaSlots[1][1] == slot
											|| cmd2 == 4)
										charaSlots[1][0] = 0;
									charaSlots[0][0] = cmd2;
									charaSlots[0][1] = slot;
									charaSlots[0][2] = group;
									charaSlots[0][3] = eye;
									charaSlots[0][4] = mouthA;
									charaSlots[0][5] = mouthB;
									String name = String.format(
											"ch%02d%02d%02d%d%d.png",
											Integer.valueOf(slot),
											Integer.valueOf(group),
											Integer.valueOf(eye),
											Integer.valueOf(mouthA),
											Integer.valueOf(mouthB));
									charaData[0] = GameFileStore.readFile(name);
									if(charaData[0] == null)
										charaSlots[0][0] = 0;
								}
								// Slot 0 is redrawn when it was just set or when slot 1 is also
								// shown, because the rebuild above erased it.
								if(charaSlots[0][0] != 0
										&& (cmd2 == 3 || cmd2 == 4 || charaSlots[1][0] != 0)) {
									BitmapFactory.Options opt = new BitmapFactory.Options();
									opt.inPurgeable = true;
									Bitmap tmpBm = BitmapFactory
											.decodeByteArray(charaData[0],
													0,
													charaData[0].length,
													opt);
									bgBackCanvas
											.drawBitmap(
													tmpBm,
													charaSlots[0][0] == 3 ? leftCharaX
															: (charaSlots[0][3] & 1) != 1 ? centerCharaX
																	: defaultCharaX,
													0.0F, null);
									tmpBm.recycle();
								}
								if(cmd2 == 2) {
									charaSlots[1][0] = cmd2;
									charaSlots[1][1] = slot;
									charaSlots[1][2] = group;
									charaSlots[1][3] = eye;
									charaSlots[1][4] = mouthA;
									charaSlots[1][5] = mouthB;
									String name = String.format(
											"ch%02d%02d%02d%d%d.png",
											Integer.valueOf(slot),
											Integer.valueOf(group),
											Integer.valueOf(eye),
											Integer.valueOf(mouthA),
											Integer.valueOf(mouthB));
									charaData[1] = GameFileStore.readFile(name);
									if(charaData[1] == null) {
										charaSlots[1][0] = 0;
										break;
									}
								}
								if(charaSlots[1][0] != 0) {
									BitmapFactory.Options opt = new BitmapFactory.Options();
									opt.inPurgeable = true;
									Bitmap tmpBm = BitmapFactory
											.decodeByteArray(charaData[1],
													0,
													charaData[1].length,
													opt);
									bgBackCanvas.drawBitmap(tmpBm, rightCharaX,
											0.0F, null);
									tmpBm.recycle();
								}
							}
							break;
						}

						// Toggles a stored copy of both placement codes (first call stores, second
						// clears). In mode 1 it also removes both sprites.
						case 5:
							scriptPos += 2;
							if(!savedCharaFlag) {
								savedCharaFlag = true;
								savedCharaSlots[0] = 0;
								savedCharaSlots[1] = 0;
								savedCharaSlots[0] = charaSlots[0][0];
								savedCharaSlots[1] = charaSlots[1][0];
							} else {
								savedCharaFlag = false;
								savedCharaSlots[0] = 0;
								savedCharaSlots[1] = 0;
							}
							if(mode == 1) {
								bgDirty = true;
								switch(transitionMode) {
									case 1:
										bgBackBitmap
												.eraseColor(android.graphics.Color.BLACK);
										break;

									case 3:
										bgBackBitmap
												.eraseColor(android.graphics.Color.WHITE);
										break;

									default:
										if(bgData != null) {
											drawBackground(bgBackCanvas);
											break;
										}
										bgBackBitmap
												.eraseColor(android.graphics.Color.BLACK);
										break;
								}
								charaSlots[0][0] = 0;
								charaSlots[1][0] = 0;
							}
							break;

						case 7:
							scriptPos += 3;
							charaPos[0] = 6;
							charaPos[1] = scriptBuffer.get() & 0xff;
							break;

						default:
							scriptPos += 5;
							break;
					}
					break;
				}

				case 3:
					switch(fxType = scriptBuffer.get()) {
						// Instant white: the front bitmap becomes white and the white effect is
						// kept for the next compose.
						case 3:
							scriptPos += 2;
							if(mode == 1) {
								bgChanged = true;
								bgEffect = 3;
								transitionMode = 3;
								bgCanvasBitmap.eraseColor(android.graphics.Color.WHITE);
								if(!bgDirty) {
									bgDirty = true;
									charaSlots[0][0] = 0;
									charaSlots[1][0] = 0;
								}
							}
							break;

						// Crossfade to the prepared scene over fxDuration ms in 255 steps; run()
						// sets bgAlpha to 255 - fxStep at each step. A duration of 0, or skipping
						// with instant text, shows the scene at once.
						case 4:
							fxDuration = scriptBuffer.getShort() & 0xffff;
							scriptPos += 4;
							if(mode == 1) {
								if(!bgDirty) {
									bgDirty = true;
									charaSlots[0][0] = 0;
									charaSlots[1][0] = 0;
								}
								switch(bgEffect) {
									case 1:
										bgCanvasBitmap
												.eraseColor(android.graphics.Color.BLACK);
										break;

									case 3:
										bgCanvasBitmap
												.eraseColor(android.graphics.Color.WHITE);
										break;

									default:
										decodeBackground();
										break;
								}
								if(fxDuration != 0 && (textSpeed != 0L || skipMode == 0)) {
									mode = 9;
									fxSteps = 255;
									fxStep = 1;
									int iTime = fxDuration / 255;
									fadeAlpha = 255;
									fadePaint.setAlpha(fadeAlpha);
									bgAlpha = 254;
									bgPaint.setAlpha(bgAlpha);
									talkView.setVisibility(View.GONE);
									fxStartMs = System.currentTimeMillis();
									handler.postDelayed(this, iTime);
									return;
								}
								if(!voiceAuto)
									skipPending = true;
								refreshView();
							}
							break;

						// Fade to black. With no duration or when skipping, resetBackground blacks
						// out at once.
						case 5:
							fxDuration = scriptBuffer.getShort() & 0xffff;
							scriptPos += 4;
							if(mode == 1) {
								if(!bgDirty) {
									bgDirty = true;
									charaSlots[0][0] = 0;
									charaSlots[1][0] = 0;
								}
								bgEffect = 1;
								transitionMode = 1;
								if(fxDuration != 0 && (textSpeed != 0L || skipMode == 0)) {
									mode = 9;
									fxSteps = 255;
									fxStep = 1;
									int iTime = fxDuration / 255;
									bgCanvasBitmap.eraseColor(android.graphics.Color.BLACK);
									fadeAlpha = 255;
									fadePaint.setAlpha(fadeAlpha);
									bgAlpha = 254;
									bgPaint.setAlpha(bgAlpha);
									talkView.setVisibility(View.GONE);
									fxStartMs = System.currentTimeMillis();
									handler.postDelayed(this, iTime);
									return;
								}
								resetBackground();
								voiceAuto = false;
							}
							break;

						// Wipe with a soft edge from the left (6) or right (8). The first operand
						// is a percentage of 1280, so 10 gives a 128-pixel edge, and the wipe
						// takes fxSize + 1280 steps.
						case 6:
						case 8:
							fxSize = (scriptBuffer.get() & 0xff) * 1280 / 100;
							fxDuration = scriptBuffer.getShort() & 0xffff;
							scriptPos += 5;
							if(mode == 1) {
								decodeBackground();
								if(textSpeed != 0L || skipMode == 0) {
									mode = 9;
									fxOffset = 0;
									fxStep = 0;
									fxSteps = fxSize + 1280;
									if(bgCanvasBitmap == null) {
										bgCanvasBitmap = Bitmap.createBitmap(1280, 720,
												Bitmap.Config.ARGB_8888);
										bgCanvasBitmap.eraseColor(android.graphics.Color.BLACK);
									}
									if(bgCanvasBitmap != null) {
										fadeAlpha = 255;
										fadePaint.setAlpha(fadeAlpha);
									}
									talkView.setVisibility(View.GONE);
									fxStartMs = System.currentTimeMillis();
									handler.postDelayed(this, 0L);
									return;
								}
								refreshView();
							}
							break;

						// Same wipes as 6 and 8, but starting from a black front bitmap.
						case 7:
						case 9:
							fxSize = (scriptBuffer.get() & 0xff) * 1280 / 100;
							fxDuration = scriptBuffer.getShort() & 0xffff;
							scriptPos += 5;
							if(mode == 1) {
								decodeBackground();
								if(textSpeed != 0L || skipMode == 0) {
									mode = 9;
									fxOffset = 0;
									fxStep = 0;
									fxSteps = fxSize + 1280;
									bgCanvasBitmap.eraseColor(android.graphics.Color.BLACK);
									fadeAlpha = 255;
									fadePaint.setAlpha(fadeAlpha);
									bgAlpha = 255;
									bgPaint.setAlpha(bgAlpha);
									talkView.setVisibility(View.GONE);
									fxStartMs = System.currentTimeMillis();
									handler.postDelayed(this, 0L);
									return;
								}
								resetBackground();
							}
							break;

						// Vertical slide of fxSize pixels (0 means 720). bgWorkBitmap gets a copy
						// of the old back image, because run() redraws the back canvas at each
						// step.
						case 10:
						case 11:
							fxSize = scriptBuffer.getShort() & 0xffff;
							fxDuration = scriptBuffer.getShort() & 0xffff;
							scriptPos += 6;
							if(mode == 1) {
								decodeBackground();
								if(textSpeed != 0L || skipMode == 0) {
									mode = 9;
									if(fxSize == 0)
										fxSize = 720;
									if(bgWorkBitmap == null
											|| !bgWorkBitmap.isMutable() || bgWorkBitmap == bgCanvasBitmap)
										bgWorkBitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
									new Canvas(bgWorkBitmap).drawBitmap(bgBackBitmap,
											0.0F, 0.0F, null);
									fxStep = 0;
									fxSteps = fxSize;
									talkView.setVisibility(View.GONE);
									fxStartMs = System.currentTimeMillis();
									handler.postDelayed(this, 0L);
									System.gc();
									return;
								}
								refreshView();
							}
							break;

						// Horizontal slide of fxSize pixels (0 means 1280), set up the same way as
						// the vertical one.
						case 12:
						case 13:
							fxSize = scriptBuffer.getShort() & 0xffff;
							fxDuration = scriptBuffer.getShort() & 0xffff;
							scriptPos += 6;
							if(mode == 1) {
								decodeBackground();
								if(textSpeed != 0L || skipMode == 0) {
									mode = 9;
									if(fxSize == 0)
										fxSize = 1280;
									if(bgWorkBitmap == null
											|| !bgWorkBitmap.isMutable() || bgWorkBitmap == bgCanvasBitmap)
										bgWorkBitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
									new Canvas(bgWorkBitmap).drawBitmap(bgBackBitmap,
											0.0F, 0.0F, null);
									fxStep = 0;
									fxSteps = fxSize;
									talkView.setVisibility(View.GONE);
									fxStartMs = System.currentTimeMillis();
									handler.postDelayed(this, 0L);
									System.gc();
									return;
								}
								refreshView();
							}
							break;

						default:
							scriptPos++;
							break;
					}
					break;

				case 4:
					switch(scriptBuffer.get()) {
						case 0:
							scriptPos += 3;
							break;

						case 1:
							scriptPos += 6;
							break;

						case 2:
							scriptPos += 2;
							break;

						case 3:
							scriptPos += 2;
							break;

						case 5:
							scriptPos += 2;
							break;

						// Start of a choice block. The current state is saved with an empty
						// excerpt, so a save made here returns to the choice. Replay stops when
						// the loaded position is this label's page 0. Choices picked before get a
						// different text color.
						case 16:
							savedCharaSlots[0] = 0;
							savedCharaSlots[1] = 0;
							savedCharaSlots[0] = charaSlots[0][0];
							savedCharaSlots[1] = charaSlots[1][0];
							if(mode == 20) {
								if(loadedPage == 0 && label == loadedLabel) {
									choiceCount = 0;
									logMessage("AdvRun#playSnr", "MODE_LOADING end");
									return;
								}
							} else {
								saveData = null;
								talkNameBuf[0] = 0;
								saveData = buildSaveData();
							}
							logMessage("AdvRun#playSnr", (new StringBuilder())
									.append("ch=").append(charaSlots[0][0])
									.append(":").append(charaSlots[1][0])
									.toString());
							scriptPos += 2;
							favorValues[0] = 0;
							choiceCount = 0;
							scriptPos--;
							for(int index = 0; index < 7; index++) {
								try {
									SaveDataHelper.database = dbHelper
											.getReadableDatabase();
									selected = SaveDataHelper.hasRecord("selected",
											chapter, label, index);
								} catch (Exception exception) {
								}
								choiceTexts[index].setTextColor(-12570080);
								if(selected)
									choiceTexts[index].setTextColor(-13727847);
							}
							break;

						// One choice entry: icon byte, text and jump label. Label 0 greys the
						// button with a multiply filter and alpha 192; each enabled choice adds
						// one to favorValues[0].
						case 17: {
							scriptPos += 2;
							byte bySvIconNo = scriptBuffer.get();
							choiceIcons[choiceCount].setImageBitmap(choiceFrameBitmap);
							scriptPos++;
							choiceLabelNames[choiceCount] = readText(false);
							scriptPos--;
							choiceTexts[choiceCount]
									.setText(choiceLabelNames[choiceCount]);
							if(mode == 1)
								choiceButtons[choiceCount].setVisibility(View.VISIBLE);
							logMessage(
									"AdvRun",
									(new StringBuilder())
											.append("iSelLabels=")
											.append(choiceCount)
											.toString());
							choiceLog = (new StringBuilder())
									.append(choiceLog)
									.append(choiceLabelNames[choiceCount])
									.append("\n").toString();
							choiceLabelIds[choiceCount] = scriptBuffer.getInt();
							logMessage(
									"advrun",
									(new StringBuilder())
											.append("選択肢 icon=")
											.append(bySvIconNo)
											.append(":label=")
											.append(choiceLabelIds[choiceCount])
											.toString());
							int alphaK = 255;
							if(choiceLabelIds[choiceCount] == 0) {
								choiceIcons[choiceCount].setColorFilter(0x80808080,
										PorterDuff.Mode.MULTIPLY);
								alphaK = 192;
							} else {
								favorValues[0]++;
								choiceIcons[choiceCount].clearColorFilter();
							}
							try {
								choiceButtons[choiceCount].getBackground()
										.mutate().setAlpha(alphaK);
							} catch (Exception exception) {
							}
							scriptPos += 4;
							choiceCount++;
							break;
						}

						// Shows the choices and stops in mode 8 until selectChoice. The keep-awake
						// flag is cleared while skipping.
						case 18:
							scriptPos += 2;
							if(mode == 1) {
								choiceLayout.setVisibility(View.VISIBLE);
								talkView.setVisibility(View.GONE);
								mode = 8;
								if(skipMode != 0) {
									getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
									return;
								}
							}
							return;

						default:
							scriptPos++;
							break;
					}
					break;

				case 6: {
					inQuote = false;
					noNameFlag = false;
					byte cmd6 = scriptBuffer.get();
					switch(cmd6) {
						case 0: {
							byte byNum = scriptBuffer.get();
							// Speaker number to name plate text. 0 and 97 give no name and set
							// noNameFlag, 90 to 94 are built from heroineName, and unknown numbers
							// get a fixed placeholder.
							switch(byNum) {
								case 0:
									speakerName = "";
									noNameFlag = true;
									break;
								case 1:
									speakerName = "クライド";
									break;
								case 2:
									speakerName = "マティアス";
									break;
								case 3:
									speakerName = "Ａジェイ";
									break;
								case 4:
									speakerName = "シリル";
									break;
								case 5:
									speakerName = "キース";
									break;
								case 6:
									speakerName = "レオノーレ";
									break;
								case 7:
									speakerName = "アイリス";
									break;
								case 10:
									speakerName = "アシュレイ";
									break;
								case 11:
									speakerName = "リー";
									break;
								case 12:
									speakerName = "ディミトリアス";
									break;
								case 13:
									speakerName = "ティティ";
									break;
								case 14:
									speakerName = "エド";
									break;
								case 15:
									speakerName = "カレン";
									break;
								case 16:
									speakerName = "面接官";
									break;
								case 17:
									speakerName = "男子生徒１";
									break;
								case 18:
									speakerName = "男子生徒２";
									break;
								case 19:
									speakerName = "男子生徒３";
									break;
								case 20:
									speakerName = "男子生徒４";
									break;
								case 21:
									speakerName = "男子生徒５";
									break;
								case 22:
									speakerName = "女子生徒１";
									break;
								case 23:
									speakerName = "女子生徒２";
									break;
								case 24:
									speakerName = "女子生徒３";
									break;
								case 25:
									speakerName = "女子生徒４";
									break;
								case 26:
									speakerName = "女子生徒５";
									break;
								case 27:
									speakerName = "子猫";
									break;
								case 28:
									speakerName = "ジル";
									break;
								case 29:
									speakerName = "美人な生徒";
									break;
								case 30:
									speakerName = "謎の男１";
									break;
								case 31:
									speakerName = "謎の男２";
									break;
								case 32:
									speakerName = "謎の男３";
									break;
								case 33:
									speakerName = "生徒たち";
									break;
								case 34:
									speakerName = "ノア";
									break;
								case 35:
									speakerName = "雪だるま";
									break;
								case 36:
									speakerName = "ウサギ";
									break;
								case 37:
									speakerName = "店主";
									break;
								case 38:
									speakerName = "黒猫";
									break;
								case 39:
									speakerName = "クライド１０歳";
									break;
								case 40:
									speakerName = "使用人";
									break;
								case 41:
									speakerName = "執事";
									break;
								case 42:
									speakerName = "シェフ";
									break;
								case 43:
									speakerName = "フェイ";
									break;
								case 44:
									speakerName = "マティアスの父";
									break;
								case 45:
									speakerName = "マティアス９歳";
									break;
								case 46:
									speakerName = "医師";
									break;
								case 47:
									speakerName = "アシュレイ１５歳";
									break;
								case 48:
									speakerName = "クライド１５歳";
									break;
								case 49:
									speakerName = "アーロン";
									break;
								case 50:
									speakerName = "フィン";
									break;
								case 51:
									speakerName = "ルカ";
									break;
								case 52:
									speakerName = "ヘレナ";
									break;
								case 53:
									speakerName = "ゲイリー";
									break;
								case 54:
									speakerName = "ゾーイ";
									break;
								case 55:
									speakerName = "Ａジェイ１０歳";
									break;
								case 56:
									speakerName = "サイラス";
									break;
								case 57:
									speakerName = "女の子";
									break;
								case 58:
									speakerName = "男の子";
									break;
								case 59:
									speakerName = "シリル１４歳";
									break;
								case 60:
									speakerName = "Ａジェイ１６歳";
									break;
								case 61:
									speakerName = "ザック";
									break;
								case 62:
									speakerName = "シリルの母";
									break;
								case 63:
									speakerName = "隣国の第２王子";
									break;
								case 64:
									speakerName = "少年";
									break;
								case 65:
									speakerName = "情報屋";
									break;
								case 66:
									speakerName = "騎士";
									break;
								case 67:
									speakerName = "キースの祖父";
									break;
								case 68:
									speakerName = "キース１５歳";
									break;
								case 69:
									speakerName = "兵士１";
									break;
								case 70:
									speakerName = "兵士２";
									break;
								case 71:
									speakerName = "男性市民１";
									break;
								case 72:
									speakerName = "男性市民２";
									break;
								case 73:
									speakerName = "女性市民";
									break;
								case 74:
									speakerName = "ジリアン";
									break;
								case 75:
									speakerName = "リー１８歳";
									break;
								case 76:
									speakerName = "キース１８歳";
									break;
								case 77:
									speakerName = "生徒会長";
									break;
								case 78:
									speakerName = "アイリス１０歳";
									break;
								case 79:
									speakerName = "みんな";
									break;
								case 90:
									speakerName = heroineName;
									break;
								case 91:
									speakerName = "幼い" + heroineName;
									break;
								case 92:
									speakerName = (new StringBuilder())
											.append(heroineName)
											.append("１０歳").toString();
									break;
								case 93:
									speakerName = "クライド＆" + heroineName;
									break;
								case 94:
									speakerName = "Ａジェイ＆" + heroineName;
									break;
								case 97:
									speakerName = "";
									noNameFlag = true;
									break;
								case 98:
									speakerName = "";
									break;
								case 99:
									speakerName = "？？？";
									break;
								default:
									speakerName = "未設定の名前";
									break;
							}
							Paint p = new Paint();
							p.setTextSize(titleFontSize);
							Rect textRect = new Rect();
							p.getTextBounds(speakerName, 0,
									speakerName.length(), textRect);
							// Centers the name in a 315-unit field that starts 185 units right of
							// the stage edge.
							nameX = offsetX + 185.0F + (315 - textRect.right)
									/ 2;
							if(byNum > 0 && byNum <= 5) {
								charaPos[0] = byNum;
								charaPos[1] = 0;
								nameVisible = true;
								textColor = -12570080;
							} else if(byNum == 0) {
								nameVisible = false;
								textColor = -12570080;
								if(inQuote) {
									textColor = -12570080;
								} else {
									charaPos[0] = 0;
									charaPos[1] = 0;
								}
							} else if(byNum == 90) {
								nameVisible = false;
								textColor = -12570080;
							} else {
								charaPos[0] = 0;
								charaPos[1] = 0;
								nameVisible = false;
								textColor = -12570080;
								if(byNum == 97)
									textColor = -6742221;
							}
							handler.postDelayed(talkRunnable, 0L);
							textPaint.setColor(textColor);
							inQuote = false;
							if(byNum > 0 && byNum < 9)
								talkFlag = 1;
							else
								talkFlag = 0;
							// When the speaker changes, the log gets a blank line and, for
							// non-narration, the name header. Right after a choice the blank line
							// is left out because the choice entry already ends with one.
							if(charaMode != byNum) {
								if(choiceCount > 0)
									choiceCount = 0;
								else
									logText.append("<br>\n");
								charaMode = byNum;
								if(byNum != 0 && charaMode != 98
										&& charaMode != 97)
									logText.append((new StringBuilder())
											.append("【").append(speakerName)
											.append("】<br>\n").toString());
							}
							scriptPos += 3;
							break;
						}

						// Text page; opcode 3 marks it as inner speech, which readText brackets
						// with （）. page grows and the passed state is checked. During replay,
						// reaching the loaded page undoes the increment and stops, so this command
						// runs again in mode 1.
						case 1:
						case 3:
							logMessage("advrun",
									(new StringBuilder())
											.append("serifu,iMode=")
											.append(mode).toString());
							if(cmd6 == 3) {
								nameVisible = false;
								inQuote = true;
								textColor = -12570080;
								textPaint.setColor(textColor);
							}
							page++;
							saveData = null;
							try {
								SaveDataHelper.database = dbHelper
										.getReadableDatabase();
								passed = SaveDataHelper.hasRecord("passed",
										chapter, label, page);
							} catch (Exception exception) {
							}
							if(mode == 20 && label == loadedLabel
									&& page == loadedPage) {
								page--;
								return;
							}
							scriptPos += 2;
							// A scene change from earlier commands is shown before the text, and
							// the background is decoded only when the image itself changed.
							if(bgDirty || bgChanged) {
								if(bgChanged)
									decodeBackground();
								refreshView();
							}
							if(choiceCount > 0) {
								choiceCount = 0;
								if(charaMode != 0 && charaMode != 98
										&& charaMode != 97)
									logText.append((new StringBuilder())
											.append("【")
											.append(speakerName)
											.append("】<br>\n")
											.toString());
							}
							readText(true);
							scriptPos--;
							logMessage(
									"playSnr",
									(new StringBuilder())
											.append("sbTalk.len=")
											.append(talkBuffer.length())
											.toString());
							wrapText();
							updateStopPoint();
							if(mode != 20) {
								talkView.setVisibility(View.VISIBLE);
								// With instant text, drawing jumps to the first stop and waits for
								// a tap at once. Otherwise mode 2 hands typing to talkRunnable.
								// The voice is skipped only on read pages during skipping.
								if(textSpeed == 0L) {
									if((talkDrawPos = lineStarts[curLine + 1]) < stopPos
											&& skipMode == 0) {
										while(talkDrawPos < stopPos) {
											talkDrawPos = lineStarts[curLine + 2];
											curLine++;
										}
									} else if(talkDrawPos < stopPos) {
										while(talkDrawPos < lineStarts[curLine + 2]) {
											talkDrawPos = lineStarts[curLine + 2];
											curLine++;
										}
									} else {
										talkDrawPos = stopPos;
									}
									lineTick = 0;
									dirtyRect = new Rect(rectLeft, rectTop,
											rectRight, rectBottom);
									fadeInText();
									if(skipMode == 0 || skipMode == 1 && !passed)
										playVoice();
								} else {
									talkDrawPos = 0;
									mode = 2;
									playVoice();
								}
								if(talkRunnable != null)
									handler.postDelayed(talkRunnable, 0L);
								return;
							}
							break;

						// Label marker. It closes the previous page as passed. During replay it
						// stops, because loadScriptFile does the jumping. Otherwise it appends the
						// new label to labelLog and restarts page counting at 0.
						case 2: {
							try {
								SaveDataHelper.database = dbHelper
										.getReadableDatabase();
								if(!(passed = SaveDataHelper.hasRecord("passed",
										chapter, label, page)))
									SaveDataHelper.insertRecord("passed",
											chapter, label, page);
							} catch (Exception exception) {
							}
							if(mode == 20) {
								logMessage("AdvRun", (new StringBuilder())
										.append("label:mode=").append(mode)
										.toString());
								return;
							}
							label = scriptBuffer.getInt();
							int newLabelLog[] = new int[labelLog.length + 1];
							System.arraycopy(labelLog, 0, newLabelLog, 0,
									labelLog.length);
							newLabelLog[labelLog.length] = label;
							labelLog = newLabelLog;
							logMessage("AdvRun.playSnr.label",
									(new StringBuilder())
											.append("len=")
											.append(labelLog.length)
											.append(":label=")
											.append(label).toString());
							page = 0;
							scriptPos += 6;
							break;
						}

						default:
							scriptPos++;
							break;
					}
					break;
				}

				case 7:
					switch(scriptBuffer.get()) {
						// Variable update: a value type of 1 reads the operand from another
						// variable. Operation 0 sets, 2 adds and 3 subtracts. An index of 258
						// means favorValues[2], with charaSlotIndex 1.
						case 0: {
							int varIndex = scriptBuffer.getShort() & 0xffff;
							byte opType = scriptBuffer.get();
							byte valueType = scriptBuffer.get();
							int value = scriptBuffer.getShort() & 0xffff;
							scriptPos += 8;
							if(mode == 1) {
								if(valueType == 1) {
									if(value >= 256)
										value = favorValues[value - 256];
									else
										value = flagValues[value];
								}
								int num[] = flagValues;
								charaSlotIndex = 0;
								if(varIndex >= 256) {
									num = favorValues;
									varIndex &= 0xff;
									if(varIndex > 0 && varIndex <= 5)
										charaSlotIndex = varIndex - 1;
								}
								switch(opType) {
									case 0:
										num[varIndex] = value;
										break;

									// An add always starts the level-up animation (mode 11) and
									// sound effect seNumber, and returns until the animation ends.
									case 2:
										num[varIndex] = value + num[varIndex];
										bgCanvasBitmap
												.eraseColor(android.graphics.Color.TRANSPARENT);
										mode = 11;
										fadeAlpha = 255;
										fadePaint.setAlpha(fadeAlpha);
										handler.postDelayed(this, 0L);
										if(seEnabled) {
											seActive = true;
											GameFileStore.playSe(String.format("se%03d.ogg",
													Integer.valueOf(seNumber)));
										}
										return;

									case 3:
										num[varIndex] -= value;
										break;

									default:
										break;
								}
								if(num == flagValues && varIndex == 1)
									logMessage(
											"advrun",
											(new StringBuilder())
													.append("iSvNumbVal[1]=")
													.append(num[varIndex])
													.toString());
							}
							break;
						}

						// Conditional jump, 13 bytes: variable, comparison, operand, call flag and
						// label. Outside mode 1 only the label is kept in loadCalc for replay. A
						// condition that is not met appends 0 to labelLog; a met one is logged by
						// the label command at its target.
						case 2: {
							int varIdx = scriptBuffer.getShort() & 0xffff;
							byte opType = scriptBuffer.get();
							byte valueType = scriptBuffer.get();
							int valueA = scriptBuffer.getShort() & 0xffff;
							byte callType = scriptBuffer.get();
							int jumpLabel = scriptBuffer.getInt();
							scriptPos += 13;
							if(mode != 1) {
								loadCalc = jumpLabel;
								return;
							}
							if(valueType == 1) {
								if(valueA >= 256)
									valueA = favorValues[valueA - 256];
								else
									valueA = flagValues[valueA];
							}
							int valueB;
							if(varIdx >= 256)
								valueB = favorValues[varIdx & 0xff];
							else
								valueB = flagValues[varIdx];
							boolean chk = true;
							switch(opType) {
								case 0:
									chk = valueB == valueA;
									break;

								case 1:
									chk = valueB != valueA;
									break;

								case 2:
									chk = valueB <= valueA;
									break;

								case 3:
									chk = valueB >= valueA;
									break;

								case 4:
									chk = valueB < valueA;
									break;

								case 5:
									chk = valueB > valueA;
									break;

								default:
									break;
							}
							if(chk) {
								jumpToLabel(jumpLabel, callType == 1);
								break;
							}
							int newLabelLog[] = new int[labelLog.length + 1];
							System.arraycopy(labelLog, 0, newLabelLog, 0,
									labelLog.length);
							newLabelLog[labelLog.length] = 0;
							labelLog = newLabelLog;
							break;
						}

						default:
							scriptPos++;
							break;
					}
					break;

				// A continuation page: page grows but the database is not checked, and the run
				// waits for a tap. A replay reads on past it unless it is the saved page.
				case 29:
					scriptPos++;
					page++;
					readText(true);
					scriptPos--;
					if(mode == 20 && (label != loadedLabel || page != loadedPage))
						break;
					fadeInText();
					return;

				default:
					scriptPos++;
					break;
			}
			// Syncs the buffer back to scriptPos, so the next command is read at the offset the
			// command's length gave, whatever it actually consumed.
			scriptBuffer.position(scriptPos);
		}
	}

	/**
	 * Plays vc%08d.ogg (voiceId 1234 gives vc00001234.ogg) unless voice is off, no id is set, or
	 * the speaker is narration or number 90. Returns false when it stopped the voice instead.
	 */
	final boolean playVoice() {
		boolean bCheck = true;
		logMessage("AdvRun#playVoice", (new StringBuilder())
				.append("st0:").append(voiceEnabled).append(":")
				.append(charaMode).append(":").append(voiceId).toString());
		if(voiceEnabled && voiceId != 0 && charaMode != 0
				&& charaMode != 90 && charaMode != 98
				&& charaMode != 97) {
			logMessage(
					"AdvRun#playVoice",
					(new StringBuilder())
							.append("st1:")
							.append(voiceId).toString());
			voicePlaying = GameFileStore.playVoice(String.format("vc%08d.ogg",
					Integer.valueOf(voiceId)));
		} else {
			GameFileStore.stopVoice();
			bCheck = false;
		}
		return bCheck;
	}

	private void loadBackgroundImage() {
		String name;
		voiceAuto = true;
		skipPending = false;
		// File choice by range: 200..210 event images ev, 220..249 ct, 250 and up ending images
		// ed, and anything else bg%03d%d. {203, 5} gives ev0305.jpg.
		if(bgCode[0] >= 200 && bgCode[0] <= 210) {
			name = String.format("ev%02d%02d.jpg",
					Integer.valueOf(bgCode[0] - 200),
					Integer.valueOf(bgCode[1]));
			// Bit number for the event image: the image number plus the counts of the groups
			// before it, and the last group's count when the last group name matches a fixed
			// label. It is registered through ensureUnlockBit.
			int bit = bgCode[1];
			String s = GameFileStore.dressGroupName[GameFileStore.dressGroupName.length - 1];
			if(bgCode[0] - 200 > 0 && s.equals("その他"))
				bit += GameFileStore.dressGroupCount[GameFileStore.dressGroupCount.length - 1];
			if(bgCode[0] - 200 > 1) {
				for(int i = 2; i <= bgCode[0] - 200; i++)
					bit += GameFileStore.dressGroupCount[i - 1];
			}
			if(bit > 0) {
				GameFileStore.ensureUnlockBit(bit);
				GameFileStore.isBitSet(bit);
			}
			if(endingStage == 1)
				endingStage = 2;
		} else if(bgCode[0] >= 220 && bgCode[0] <= 249) {
			name = String.format("ct%02d%02d.jpg",
					Integer.valueOf(bgCode[0] - 220),
					Integer.valueOf(bgCode[1]));
		} else if(bgCode[0] >= 250) {
			name = String.format("ed%d%02d.jpg",
					Integer.valueOf(bgCode[0] - 250),
					Integer.valueOf(bgCode[1]));
			// An ending image saves the current state and turns off skipping; onPause restores
			// skipMode from endSkipMode.
			endingStage = 1;
			if(saveData == null) {
				saveData = serializeSave();
				endSkipMode = skipMode;
				skipMode = 0;
			}
		} else {
			name = String.format("bg%03d%d.jpg",
					Integer.valueOf(bgCode[0]),
					Integer.valueOf(bgCode[1]));
		}
		try {
			logMessage("loadBg", name);
			bgData = GameFileStore.readFile(name);
		} catch (Exception e) {
			bgData = null;
			pendingMessage = (new StringBuilder()).append("エラー:\n").append(e.toString())
					.toString();
			showDialog(90000);
		}
		if(autoSave == 0) {
			// page is raised for the write so that serializeSave builds a fresh image, with the
			// background, instead of returning a choice snapshot at page 0.
			page++;
			if(bgCode[0] < 250)
				GameFileStore.saveSlot(false, 0, serializeSave());
			page--;
		}
	}

	/**
	 * Commits a new background: the composed front bitmap is copied to the back canvas, and the
	 * pending effect becomes transitionMode. Skipping with instant text drops any fade; a pending
	 * skip shows the fade layer at full strength.
	 */
	private void refreshView() {
		fxType = 0;
		if(bgChanged) {
			bgChanged = false;
			bgBackCanvas.drawBitmap(bgCanvasBitmap, 0.0F, 0.0F, null);
			transitionMode = bgEffect;
			bgEffect = 0;
			if(textSpeed == 0L && skipMode != 0) {
				skipPending = false;
				fadeAlpha = 0;
				fadePaint.setAlpha(fadeAlpha);
				bgAlpha = 255;
				bgPaint.setAlpha(bgAlpha);
			}
		}
		gameView.setVisibility(View.VISIBLE);
		if(skipPending) {
			fadeAlpha = 255;
			fadePaint.setAlpha(fadeAlpha);
			bgAlpha = 0;
			bgPaint.setAlpha(bgAlpha);
		}
		if(bgDirty)
			bgDirty = false;
		gameView.invalidate();
		talkView.setVisibility(View.GONE);
	}

	/**
	 * Instant fade to black: the back bitmap goes black and transitionMode becomes 1.
	 */
	private void resetBackground() {
		bgChanged = false;
		fxType = 0;
		bgBackBitmap.eraseColor(android.graphics.Color.BLACK);
		transitionMode = 1;
		bgEffect = 0;
		if(bgDirty) {
			gameView.invalidate();
			bgDirty = false;
		}
	}

	/**
	 * Composes the background and both sprites on the front canvas. In mode 12, or while an effect
	 * is pending, the base is a solid color or the redrawn image; otherwise bgData is decoded
	 * fresh. An even third number puts slot 0 at centerCharaX, an odd one at defaultCharaX.
	 */
	private void decodeBackground() {
		logMessage("AdvRun", "DecodeBg");
		if(bgData != null) {
			bgWorkBitmap = null;
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPurgeable = true;
			if(mode == 12 || bgEffect != 0) {
				bgWorkBitmap = bgCanvasBitmap;
				switch(bgEffect) {
					case 1:
						bgWorkBitmap.eraseColor(android.graphics.Color.BLACK);
						break;

					case 3:
						bgWorkBitmap.eraseColor(android.graphics.Color.WHITE);
						break;

					default:
						if(bgData != null)
							drawBackground(bgCanvas);
						else
							bgWorkBitmap
									.eraseColor(android.graphics.Color.BLACK);
						break;
				}
			} else
				bgWorkBitmap = BitmapFactory.decodeByteArray(bgData, 0,
						bgData.length, opt);
			bgCanvas.drawBitmap(bgWorkBitmap, 0.0F, 0.0F, null);
			if(charaSlots[0][0] != 0 && charaData[0] != null) {
				Bitmap tmpBm = BitmapFactory.decodeByteArray(
						charaData[0], 0, charaData[0].length, opt);
				bgCanvas.drawBitmap(
						tmpBm,
						charaSlots[0][0] == 3 ? leftCharaX
								: (charaSlots[0][3] & 1) != 1 ? centerCharaX
										: defaultCharaX, 0.0F, null);
				tmpBm.recycle();
			}
			if(charaSlots[1][0] != 0 && charaData[1] != null) {
				Bitmap tmpBm = BitmapFactory.decodeByteArray(
						charaData[1], 0, charaData[1].length, opt);
				bgCanvas.drawBitmap(tmpBm, rightCharaX, 0.0F, null);
				tmpBm.recycle();
			}
		}
	}

	/**
	 * Leaves for the main activity in mode 2 and clears activities above it; exitRequested keeps
	 * onPause from sending the task to the back.
	 */
	final void returnToTitle() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		exitRequested = true;
		Intent it = new Intent(getApplicationContext(), main.class);
		it.putExtra("mode", 2);
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
		finish();
	}

	/**
	 * Restores the background shown before any 220+ image. While choices are shown or the chapter
	 * has ended, it also restores the stored sprite codes, then writes save slot 0. bgCode keeps
	 * the restored value afterwards.
	 */
	private void saveCurrentState() {
		bgEffect = 0;
		transitionMode = 0;
		if(bgCode[0] < 220) {
			savedBgCode[0] = bgCode[0];
			savedBgCode[1] = bgCode[1];
		}
		if(savedBgCode[0] > 0) {
			bgCode[0] = savedBgCode[0];
			bgCode[1] = savedBgCode[1];
			savedBgCode[0] = 0;
			savedBgCode[1] = 0;
		}
		if(mode == 8 || mode == 12) {
			if(savedCharaSlots[0] != 0)
				charaSlots[0][0] = savedCharaSlots[0];
			if(savedCharaSlots[1] != 0)
				charaSlots[1][0] = savedCharaSlots[1];
		}
		GameFileStore.saveSlot(false, 0, serializeSave());
	}

	@Override
	public final void onDialogEvent(int s) {
		// -2 shows a failed-purchase message; every result then returns to the main activity.
		if(s == -2) {
			pendingMessage = "購入できませんでした";
			showDialog(90000);
		}
		Intent it = new Intent(getApplicationContext(), main.class);
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back on key-up finishes the activity. Returning false without calling the superclass
		// means no key event reaches the views.
		if(event.getAction() == KeyEvent.ACTION_UP
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
			exitRequested = true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 is the settings screen started from menu item 4. An OK result stops all sound
		// and returns to the main screen.
		if(requestCode == 1 && resultCode == RESULT_OK) {
			GameFileStore.stopBgm();
			GameFileStore.stopVoice();
			GameFileStore.stopSe();
			exitRequested = true;
			Intent it = new Intent(getApplicationContext(),
					main.class);
			it.putExtra("mode", 2);
			it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(it);
			finish();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Player 0 is the voice and player 1 the sound effect. A voice player that still reports
		// playing is handed to VoiceCompletionTask; otherwise the voice state is polled at once.
		switch(GameFileStore.indexOfPlayer(mp)) {
			case 0:
				logMessage("advrun.onCompletion", "mp0");
				try {
					if(mp.isPlaying()) {
						new VoiceCompletionTask(mp, handler, this);
					} else {
						pollVoiceState();
					}
				} catch (Exception e) {
					pollVoiceState();
					logMessage("advrun.onCompletion", "error");
					e.printStackTrace();
				}
				break;

			case 1:
				GameFileStore.stopSe();
				seActive = false;
				// Ends a sound-effect wait. If a voice is deferred, pollVoiceState resumes the run
				// instead.
				if(mode == 13) {
					mode = 1;
					if(!voicePending)
						handler.postDelayed(this, 0L);
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bgWorkBitmap = null;
		bgData = null;
		charaData[0] = null;
		charaData[1] = null;
		talkData = null;
		talkNoNameData = null;
		bgSaveA = null;
		bgSaveB = null;
		bgSaveC = null;
		bgSaveD = null;
		// The skip setting is kept in savedSkip, and a new screen always starts without skipping.
		savedSkip = skipMode;
		skipMode = 0;
		prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		GameFileStore.parseScriptTables();
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		if(skipMode != 0)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setCurrentActivity(this);
		GameFileStore.setCompletionListener(this);
		logText = new StringBuffer();
		try {
			nameBytesA = heroineName.getBytes("UTF-8");
			nameBytesB = (new StringBuilder()).append(heroineName)
					.append("ちゃん").toString().getBytes("UTF-8");
		} catch (Exception e) {
			// If encoding fails, a fixed nine-byte sequence is used for the name substitution.
			nameBytesA = (new byte[] {(byte) 227, (byte) 130, (byte) 162,
					(byte) 227, (byte) 131, (byte) 170,
					(byte) 227, (byte) 130, (byte) 162
			});
		}
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		leftCharaX = -130;
		centerCharaX = 190;
		rightCharaX = 510;
		defaultCharaX = 190;
		charaDefault = 50;
		textHeight = 30;
		nameFontHeight = 80;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float scaledDensity = metrics.scaledDensity;
		lineSpacing = (int) (26F * density / scaledDensity);
		lineHalf = textHeight / 2;
		bgPaint = new Paint();
		bgPaint.setFilterBitmap(true);
		bgPaint.setAlpha(bgAlpha);
		fadePaint = new Paint();
		fadePaint.setFilterBitmap(true);
		fadePaint.setAlpha(fadeAlpha);
		textPaint = new Paint();
		titlePaint = new Paint();
		textPaint.setFilterBitmap(true);
		textPaint.setAntiAlias(true);
		textPaint.setColor(textColor);
		// Measures one glyph at size 1000, then scales so its height is textHeight pixels: a glyph
		// 900 units tall gives 30000/900, about 33. The title size uses 27000 over the same
		// height.
		textPaint.setTextSize(1000F);
		Rect textRect = new Rect();
		textPaint.getTextBounds("あ", 0, 1, textRect);
		textPaint.setTextSize((textHeight * 1000)
				/ (textRect.bottom - textRect.top));
		titlePaint.setAntiAlias(true);
		titlePaint.setColor(0xfffff5d9);
		titleFontSize = 27000 / (textRect.bottom - textRect.top);
		titlePaint.setTextSize(titleFontSize);
		// offsetX centers the 1280-unit stage on the screen in stage units; the crop values give
		// the same area in pixels.
		offsetX = (screenWidth / density - 1280F) / 2.0F;
		offsetY = 420F;
		talkX = offsetX + 276F;
		talkY = textHeight + 531;
		menuTop = 443;
		nameY = 500F;
		backX = offsetX + 1050F;
		backY = 600F;
		cropTop = (int) (420F * density);
		cropBottom = (int) (760F * density);
		cropLeft = (int) ((screenWidth - 1280F * density) / 2.0F);
		cropRight = (int) ((screenWidth + 1280F * density) / 2.0F);
		int iFW = (int) (120F * density);
		int iBW = (int) (840F * density);
		padLeft = (int) (30F * density);
		padRight = (int) (24F * density);
		talkData = GameFileStore.readFile("stmtalk.png");
		talkNoNameData = GameFileStore.readFile("stmtalkn.png");
		byte contData[] = GameFileStore.readFile("stmcont.png");
		if(talkData != null && talkNoNameData != null
				&& contData != null) {
			contBitmap = BitmapFactory
					.decodeByteArray(contData, 0, contData.length);
			gapX = (int) (screenWidth - 1280F * density) / 2;
			rootLayout = new FrameLayout(appContext);
			rootLayout.setBackgroundColor(android.graphics.Color.BLACK);
			gameView = new GameView(this, appContext);
			talkView = new TalkView(this, this);
			touchView = new TouchView(this, appContext);
			choiceLayout = new RelativeLayout(appContext);
			optionView = new OptionView(this, appContext);
			nextView = new NextView(this, appContext);
			iconLayout = new RelativeLayout(appContext);
			RelativeLayout layout = new RelativeLayout(appContext);
			byte frameData[] = GameFileStore.readFile(frameFile);
			if(frameData == null) {
				showDialog(104001);
				return;
			}
			choiceFrameBitmap = BitmapFactory
					.decodeByteArray(frameData, 0, frameData.length);
			choiceButtons = new RelativeLayout[7];
			choiceIcons = new ImageView[7];
			choiceTexts = new TextView[7];
			RelativeLayout.LayoutParams selectLayouts[] = new RelativeLayout.LayoutParams[7];
			RelativeLayout.LayoutParams imageLayouts[] = new RelativeLayout.LayoutParams[7];
			RelativeLayout.LayoutParams textLayouts[] = new RelativeLayout.LayoutParams[7];
			// Seven choice buttons stacked with BELOW rules. Ids are 2..8 for buttons, 9..15 for
			// icons and 16..22 for texts, so no two views share an id.
			for(int i = 0; i < 7; i++) {
				int iSel = i + 2;
				choiceFontSize = 36F * density / scaledDensity;
				choiceButtons[i] = new RelativeLayout(appContext);
				choiceButtons[i].setId(iSel);
				choiceIcons[i] = new ImageView(appContext);
				choiceIcons[i].setId(iSel + 7);
				choiceIcons[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
				choiceTexts[i] = new TextView(appContext);
				choiceTexts[i].setId(iSel + 14);
				choiceTexts[i].setTextSize(choiceFontSize);
				selectLayouts[i] = new RelativeLayout.LayoutParams(
						iBW, iFW);
				selectLayouts[i].addRule(RelativeLayout.CENTER_HORIZONTAL);
				if(iSel != 1)
					selectLayouts[i].addRule(
							RelativeLayout.BELOW, iSel - 1);
				int iW = (int) (choiceFrameBitmap.getWidth() * density);
				int iH = (int) (choiceFrameBitmap.getHeight() * density);
				imageLayouts[i] = new RelativeLayout.LayoutParams(iW, iH);
				imageLayouts[i].addRule(RelativeLayout.CENTER_VERTICAL);
				imageLayouts[i].setMargins(padLeft, 0, padRight, 0);
				textLayouts[i] = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				textLayouts[i].addRule(RelativeLayout.CENTER_IN_PARENT);
				choiceButtons[i].setOnClickListener(new CharaClickListener(this, i));
				choiceTexts[i].setTextColor(-12570080);
				choiceTexts[i].setGravity(android.view.Gravity.CENTER_VERTICAL);
				choiceButtons[i]
						.setBackgroundResource(R.drawable.res_btn_image);
				choiceButtons[i].setVisibility(View.GONE);
				choiceButtons[i].addView(choiceIcons[i], imageLayouts[i]);
				choiceButtons[i].addView(choiceTexts[i], textLayouts[i]);
				layout.addView(choiceButtons[i], selectLayouts[i]);
			}

			choiceLayout.setOnTouchListener(new ChoiceTouchListener(this));
			RelativeLayout.LayoutParams centerLayouts = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			centerLayouts.addRule(RelativeLayout.CENTER_IN_PARENT);
			choiceLayout.addView(layout, centerLayouts);
			byte imageData[][] = new byte[choiceImageCount][];
			for(int i = 0; i < choiceImageCount; i++) {
				imageData[i] = GameFileStore.readFile(choiceImageFiles[i]);
				if(imageData[i] == null) {
					showDialog(104001);
					return;
				}
				choiceBitmaps[i] = BitmapFactory.decodeByteArray
						(imageData[i], 0, imageData[i].length);
				imageData[i] = null;
			}

			int iW = (int) (choiceBitmaps[0].getWidth() * density);
			int iH = (int) (choiceBitmaps[0].getHeight() * density);
			choiceX = screenWidth - iW - 10;
			choiceY = iH + 10;
			RelativeLayout.LayoutParams iconViewLayouts = new RelativeLayout.LayoutParams(
					iW, iH);
			iconLayout.setGravity(android.view.Gravity.RIGHT);
			iconViewLayouts.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			iconLayout.setOnTouchListener(new IconTouchListener(this));
			iconView = new ImageView(appContext);
			iconView.setImageBitmap(choiceBitmaps[0]);
			iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iconLayout.addView(iconView, iconViewLayouts);
			talkView.setVisibility(View.GONE);
			choiceLayout.setVisibility(View.GONE);
			optionView.setVisibility(View.GONE);
			nextView.setVisibility(View.GONE);
			// Order sets the drawing order: background, text, next marker, touch layer, log/option
			// view, choices, and the menu icon on top.
			rootLayout.addView(gameView, new ViewGroup.LayoutParams(-1, -1));
			rootLayout.addView(talkView, new ViewGroup.LayoutParams(-1, -1));
			rootLayout.addView(nextView, new ViewGroup.LayoutParams(-1, -1));
			rootLayout.addView(touchView, new ViewGroup.LayoutParams(-1, -1));
			rootLayout.addView(optionView, new ViewGroup.LayoutParams(-1, -1));
			rootLayout.addView(choiceLayout, new ViewGroup.LayoutParams(-1, -1));
			rootLayout.addView(iconLayout, new ViewGroup.LayoutParams(-2, -2));
			try {
				allocBitmaps();
				bgCanvas = new Canvas(bgCanvasBitmap);
				bgCanvas.drawARGB(255, 0, 0, 0);
				bgBackCanvas = new Canvas(bgBackBitmap);
				bgBackCanvas.drawARGB(255, 0, 0, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			(new Thread(new ScriptLoaderTask(this))).start();
			setContentView(rootLayout);
			// A new screen starts in replay mode 20 unless the chapter-end state is set. The first
			// run() comes after 300 ms, and both modes make run() load the script file.
			if(mode != 12)
				mode = 20;
			handler.postDelayed(this, 300L);
			return;
		} else {
			showDialog(104001);
			return;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);
		if(dialog == null) {
			String caption = null;
			String body;
			switch(id) {
				case 104001:
					return (new OkDialog(this,
							"画像が読み込めません。\n設定画面より「ファイル管理⇒更新チェック」を"
									+ "行なって下さい。", "OK")).createDialog(this, false);

				case 104002:
					caption = "NotFound";
					body = (new StringBuilder()).append(errorDetail)
							.append("が見つかりません。").toString();
					break;

				case 104003:
					caption = "NotRead";
					body = (new StringBuilder()).append(errorDetail)
							.append("が読み込めません。").toString();
					break;

				case 104004:
					caption = "UnknownError";
					body = errorDetail;
					break;

				case 104005:
					return (new MoveDialog(this, "「ショップ」に移動します。",
							"OK")).createDialog(this, false);

				case 104006:
					return (new BackNavigationGuard(this,
							"ゲームを進めるには章のダウンロードが必要となります。\nダウンロード"
									+ "は「設定＞ファイル管理＞更新チェック」より\n行えます。", "OK"))
							.createDialog(this, false);

				case 104007:
					return (new ConfirmDialog(this,
							"セーブデータを作成します、よろしいですか？", "はい",
							"いいえ")).createDialog(this, false);

				case 104008:
					body = "保存失敗";
					break;

				case 104009:
					body = "コレクションできません";
					break;

				// Debug dialog that lists the current label, page, voice, background and sprite
				// file names and six favor values.
				case 104010: {
					String s_name;
					if(bgCode[0] >= 200 && bgCode[0] <= 210)
						s_name = String.format("ev%02d%02d.jpg",
								Integer.valueOf(bgCode[0] - 200),
								Integer.valueOf(bgCode[1]));
					else if(bgCode[0] >= 220 && bgCode[0] <= 249)
						s_name = String.format("ct%02d%02d.jpg",
								Integer.valueOf(bgCode[0] - 220),
								Integer.valueOf(bgCode[1]));
					else if(bgCode[0] >= 250)
						s_name = String.format("ed%d%02d.jpg",
								Integer.valueOf(bgCode[0] - 250),
								Integer.valueOf(bgCode[1]));
					else
						s_name = String.format("bg%03d%d.jpg",
								Integer.valueOf(bgCode[0]),
								Integer.valueOf(bgCode[1]));
					String buf = (new StringBuilder())
							.append("ラベル　　　：").append(label)
							.append("\nページ　　　：").append(page)
							.append("\n音声番号　　：")
							.append(String.format("vc%08d.ogg",
									Integer.valueOf(voiceId)))
							.append("\n背景番号　　：").append(String.format(s_name))
							.append("\n立ち絵１番号：")
							.append(String.format("ch%02d%02d%02d%d%d.png",
									Integer.valueOf(charaSlots[0][1]),
									Integer.valueOf(charaSlots[0][2]),
									Integer.valueOf(charaSlots[0][3]),
									Integer.valueOf(charaSlots[0][4]),
									Integer.valueOf(charaSlots[0][5])))
							.append("\n立ち絵２番号：")
							.append(String.format("ch%02d%02d%02d%d%d.png",
									Integer.valueOf(charaSlots[1][1]),
									Integer.valueOf(charaSlots[1][2]),
									Integer.valueOf(charaSlots[1][3]),
									Integer.valueOf(charaSlots[1][4]),
									Integer.valueOf(charaSlots[1][5])))
							.append("\n").toString();
					body = (new StringBuilder())
							.append(buf)
							.append("\n好感度　")
							.append(String.format((new StringBuilder())
									.append(GameFileStore.groupName[0])
									.append("：%d").toString(),
									Integer.valueOf(favorValues[1])))
							.append(", ")
							.append(String.format((new StringBuilder())
									.append(GameFileStore.groupName[1])
									.append("：%d").toString(),
									Integer.valueOf(favorValues[2])))
							.append(", ")
							.append(String.format((new StringBuilder())
									.append(GameFileStore.groupName[2])
									.append("：%d").toString(),
									Integer.valueOf(favorValues[3])))
							.append(", ")
							.append(String.format((new StringBuilder())
									.append(GameFileStore.groupName[3])
									.append("：%d").toString(),
									Integer.valueOf(favorValues[4])))
							.append(", ")
							.append(String.format((new StringBuilder())
									.append(GameFileStore.groupName[4])
									.append("：%d").toString(),
									Integer.valueOf(favorValues[5])))
							.append(", ")
							.append(String.format((new StringBuilder())
									.append(GameFileStore.groupName[5])
									.append("：%d").toString(),
									Integer.valueOf(favorValues[6])))
							.toString();
					break;
				}

				// Shown by readText when a page has a fourth line.
				case 104011:
					body = (new StringBuilder())
							.append("４行の台詞があります。\n")
							.append("adv")
							.append(chapter)
							.append("：ラベル ")
							.append(label)
							.append("：")
							.append(page)
							.append("個目の台詞")
							.toString();
					break;

				default:
					return null;
			}
			dialog = (new BaseFileAdminAction(this)).createDialog(this, caption, body,
					"OK", null, false);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids match the cases in onOptionsItemSelected; the debug item appears only in
		// debuggable builds.
		if(OHActivity.debuggable)
			menu.add(0, 6, 0, "debug");
		menu.add(0, 3, 0, menuLabels[2]);
		menu.add(0, 2, 0, menuLabels[1]);
		menu.add(0, 1, 0, menuLabels[0]);
		menu.add(0, 4, 0, menuLabels[3]);
		menu.add(0, 8, 0, menuLabels[4]);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// Pending runnables are removed before the views go. The static bitmaps are nulled as
		// well, so the next screen creates them again.
		handler.removeCallbacks(this);
		handler.removeCallbacks(talkView);
		handler.removeCallbacks(optionView);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		bgCanvas = null;
		bgBackCanvas = null;
		for(int i = 0; i < 7; i++)
			if(choiceIcons != null && choiceIcons[i] != null) {
				choiceIcons[i].setImageDrawable(null);
				choiceIcons[i] = null;
			}

		choiceIcons = null;
		if(iconView != null)
			iconView.setImageDrawable(null);
		iconView = null;
		choiceFrameBitmap = null;
		bgCanvasBitmap = null;
		bgBackBitmap = null;
		bgWorkBitmap = null;
		contBitmap = null;
		choiceBitmaps = null;
		bgData = null;
		charaData[1] = null;
		charaData[0] = null;
		talkNoNameData = null;
		bgSaveA = null;
		bgSaveB = null;
		bgSaveC = null;
		bgSaveD = null;
		gameView = null;
		talkView = null;
		talkRunnable = null;
		bgRunnable = null;
		GameFileStore.setCompletionListener(null);
		if(touchView != null) {
			touchView.setOnLongClickListener(null);
			touchView.setOnTouchListener(null);
		}
		if(rootLayout != null)
			rootLayout.removeAllViews();
		rootLayout = null;
		touchView = null;
		optionView = null;
		textLogView = null;
		nextView = null;
		choiceLayout = null;
		iconLayout = null;
		charaData = null;
		talkRunnable = null;
		talkDrawPos = 0;
		super.onDestroy();
		if(endingStage > 0)
			endingStage = 0;
		logMessage("AdvRun", "onDestroy");
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		logMessage("advrun.onError", (new StringBuilder()).append("what=")
				.append(what).append(":ext=").append(extra).toString());
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu actions: 1 turns on skipping, 2 opens the log, 3 saves to a new slot, 4 opens
		// settings, 6 shows debug info.
		SharedPreferences.Editor editor = prefs.edit();
		switch(item.getItemId()) {
			case 1:
				// Restores the last skip kind, or skip-all (2), and stores it as "talkskip".
				if(savedSkip == 0)
					skipMode = 2;
				else
					skipMode = savedSkip;
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				editor.putInt("talkskip", skipMode);
				editor.commit();
				if(mode != 8) {
					if(talkDrawPos < talkFull.length()) {
						nextView.clearAnimation();
						nextView.setVisibility(View.GONE);
						// When the page has more text past the current stop, the next stop is
						// computed as if one line further on, and typing resumes in mode 2 so
						// skipping moves on at once.
						if(oneEnd != 0 && oneEnd > stopPos) {
							curLine++;
							updateStopPoint();
							curLine--;
							if(textSpeed == 0L
									&& (talkDrawPos = lineStarts[curLine + 1]) < stopPos
									&& skipMode == 0) {
								while(talkDrawPos < stopPos) {
									talkDrawPos = lineStarts[curLine + 2];
									curLine++;
								}
							}
							mode = 2;
							dirtyRect = new Rect(rectLeft, rectTop,
									rectRight, rectBottom);
							if(talkRunnable != null)
								handler.postDelayed(talkRunnable, 0L);
							return true;
						}
					}
					mode = 1;
				}
				handler.postDelayed(this, 0L);
				break;

			case 2:
				int num = logText.indexOf("\n");
				for(; 1 < logText.length() - num; num = logText.indexOf("\n",
						num + 1))
					;
				talkView.setVisibility(View.GONE);
				nextView.setVisibility(View.GONE);
				choiceLayout.setVisibility(View.GONE);
				optionView.setVisibility(View.VISIBLE);
				textLogView.setText(Html.fromHtml(logText.toString()));
				// Mode 4 records that the log was opened over choices, so closing it in
				// onPrepareOptionsMenu shows the choices again instead of the text.
				if(mode == 8)
					mode = 4;
				else
					mode = 3;
				break;

			case 3:
				saveToSd = prefs.getBoolean("sdcard", true);
				// The next slot after the last one used, wrapping from 100 back to 1. Any slot
				// already on disk moves the number up and restarts the scan: with savenum 4 and
				// slots 5 and 6 taken, the save goes to 7.
				saveSlot = prefs.getInt("savenum", 0) + 1;
				if(saveSlot >= 100)
					saveSlot = 1;
				SaveSlot saves[] = GameFileStore.listSaveFiles();
				for(int i = 0; i < saves.length; i++)
					if(saves[i].slot == saveSlot) {
						saveSlot++;
						i = -1;
					}

				editor.putInt("savenum", saveSlot);
				editor.putBoolean("sdcard", saveToSd);
				editor.commit();
				try {
					int sl = Integer.parseInt(String.valueOf(saveSlot));
					byte data[] = serializeSave();
					if(!GameFileStore.saveSlot(saveToSd, sl, data))
						showDialog(104008);
					else
						Toast.makeText(getApplicationContext(), "保存しました", 500)
								.show();
				} catch (Exception exception) {
					showDialog(104008);
				}
				break;

			case 4:
				// skipFinish keeps onPause from finishing this activity while settings are open,
				// and the weak reference lets the settings screen reach it.
				exitRequested = true;
				Option.activityRef = new WeakReference<>(this);
				skipFinish = true;
				startActivityForResult(new Intent(getApplicationContext(),
						Option.class), 1);
				break;

			case 5:
				GameFileStore.unlockSlot(-1, null);
				break;

			case 6:
				removeDialog(104010);
				showDialog(104010);
				break;

			case 7:
				SaveSlot s[] = GameFileStore.listSaveFiles();
				for(int i = 0; i < s.length; i++)
					if(!s[i].sdcard)
						GameFileStore.deleteSave(false, s[i].slot);

				System.exit(-1);
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		handler.removeCallbacks(this);
		try {
			SaveDataHelper.database = dbHelper.getReadableDatabase();
			if(!(passed = SaveDataHelper.hasRecord("passed", chapter, label, page)))
				SaveDataHelper.insertRecord("passed", chapter, label, page);
		} catch (Exception exception) {
		}
		try {
			dbHelper.close();
		} catch (Exception exception) {
		}
		if(bgCode[0] < 250 && mode != 12)
			saveCurrentState();
		super.onPause();
		if(!skipFinish) {
			if(mode != 40)
				mode = 0;
			GameFileStore.stopBgm();
			GameFileStore.stopVoice();
			GameFileStore.stopSe();
			if(!exitRequested)
				moveTaskToBack(true);
			if(!isFinishing())
				finish();
		}
		if(endingStage > 0)
			skipMode = endSkipMode;
		skipFinish = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean bCheck = false;
		boolean isPrepare = super.onPrepareOptionsMenu(menu);
		if(mode != 11) {
			if(endingStage > 0) {
				// Near an ending, a timed wait is cut short.
				if(endingStage == 2 && mode == 10)
					handler.postDelayed(this, 0L);
			} else {
				if(skipMode == 2 || skipMode == 1) {
					savedSkip = skipMode;
					skipMode = 0;
				}
				if(mode != 1 && !advanceFrame()) {
					switch(mode) {
						case 3:
						case 30:
							talkView.setVisibility(View.VISIBLE);
							optionView.setVisibility(View.GONE);
							fadeInText();
							handler.postDelayed(talkView, 0L);
							return bCheck;

						case 4:
						case 31:
							choiceLayout.setVisibility(View.VISIBLE);
							optionView.setVisibility(View.GONE);
							mode = 8;
							return bCheck;

						case 5:
							talkView.setVisibility(View.VISIBLE);
							optionView.setVisibility(View.GONE);
							fadeInText();
							handler.postDelayed(talkView, 0L);
							break;

						case 6:
							choiceLayout.setVisibility(View.VISIBLE);
							optionView.setVisibility(View.GONE);
							mode = 8;
							handler.postDelayed(talkView, 0L);
							break;

						default:
							break;
					}
					MenuItem settingItem = menu.findItem(1);
					switch(savedSkip) {
						case 1:
							settingItem.setTitle((new StringBuilder())
									.append(menuLabels[0]).append("(既読)")
									.toString());
							settingItem.setVisible(true);
							break;

						default:
							settingItem.setTitle((new StringBuilder())
									.append(menuLabels[0]).append("(全て)")
									.toString());
							settingItem.setVisible(true);
							break;
					}
					bCheck = isPrepare;
				}
			}
		}
		return bCheck;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Coming back without a recorded reason goes to the title. After settings, typing resumes
		// if it was waiting for a tap.
		if(!exitRequested)
			returnToTitle();
		if(mode == 7 && talkRunnable != null)
			handler.postDelayed(talkRunnable, 0L);
		exitRequested = false;
		setCurrentActivity(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		logMessage("advrun", "onStart");
	}

	@Override
	public void run() {
		// Removes any duplicate posting first, because several handlers post this runnable.
		handler.removeCallbacks(this);
		if(mode == 20 || mode == 12)
			loadScriptFile();
		switch(mode) {
			case 9: {
				int iTime = 0;
				// Moves fxStep on until its scheduled time passes the elapsed time, so slow frames
				// skip steps. With 1000 ms over 255 steps and 100 ms elapsed, it stops at step 26,
				// which is due at 101 ms. The last step commits the scene and returns to mode 1.
				do {
					fxStep++;
					if(fxStep >= fxSteps) {
						bgBackCanvas.drawBitmap(bgCanvasBitmap, 0.0F, 0.0F,
								null);
						transitionMode = bgEffect;
						bgEffect = 0;
						bgAlpha = 255;
						bgPaint.setAlpha(bgAlpha);
						fadeAlpha = 0;
						fadePaint.setAlpha(fadeAlpha);
						if(bgDirty)
							bgDirty = false;
						mode = 1;
						fxType = 0;
						break;
					}
					iTime = fxDuration * fxStep / fxSteps;
				} while(iTime <= (int) (System.currentTimeMillis() - fxStartMs));
				switch(fxType) {
					case 4:
					case 5:
						bgAlpha = 255 - fxStep;
						bgPaint.setAlpha(bgAlpha);
						break;

					case 6:
					case 7:
						// wipe from the left with a soft edge of fxSize pixels
						if(fxStep > fxSize) {
							int iW = fxStep - fxSize - fxOffset;
							int iPx[] = new int[iW * 720];
							bgBackBitmap.setPixels(iPx, 0, iW, fxOffset,
									0, iW, 720);
							fxOffset = fxStep - fxSize;
							if(fxSize > 0) {
								if(fxOffset + fxSize <= 1280) {
									int iEdge[] = new int[fxSize * 720];
									bgBackBitmap.getPixels(iEdge, 0,
											fxSize, fxOffset, 0,
											fxSize, 720);
									int iLimit = fxSize * 720;
									for(int i1 = 0; i1 < fxSize; i1++) {
										int a = ((i1 * 254) / fxSize + 1) << 24;
										for(int j1 = 0; j1 < iLimit; j1 += fxSize)
											iEdge[i1 + j1] = (iEdge[i1 + j1] & 0xffffff)
													| a;
									}
									bgBackBitmap.setPixels(iEdge, 0,
											fxSize, fxOffset, 0,
											fxSize, 720);
									break;
								}
								int iRest = 1280 - fxOffset;
								int iEdge[] = new int[iRest * 720];
								bgBackBitmap.getPixels(iEdge, 0, iRest,
										fxOffset, 0, iRest, 720);
								int iLimit = iRest * 720;
								for(int i1 = 0; i1 < iRest; i1++) {
									int a = ((i1 * 254) / fxSize + 1) << 24;
									for(int j1 = 0; j1 < iLimit; j1 += iRest)
										iEdge[i1 + j1] = (iEdge[i1 + j1] & 0xffffff)
												| a;
								}
								bgBackBitmap.setPixels(iEdge, 0, iRest,
										fxOffset, 0, iRest, 720);
							}
							break;
						}
						// While fxStep is at most fxSize, only the first fxStep columns get the
						// part of the gradient that has entered, starting at offset mi.
						if(fxSize > 0) {
							int mi = fxSize - fxStep;
							int iPx[] = new int[fxStep * 720];
							bgBackBitmap.getPixels(iPx, 0, fxStep,
									fxOffset, 0, fxStep, 720);
							int iLimit = fxStep * 720;
							for(int i1 = 0; i1 < fxStep; i1++) {
								int a = (((i1 + mi) * 254) / fxSize + 1) << 24;
								for(int j1 = 0; j1 < iLimit; j1 += fxStep)
									iPx[i1 + j1] = (iPx[i1 + j1] & 0xffffff)
											| a;
							}
							bgBackBitmap.setPixels(iPx, 0, fxStep,
									fxOffset, 0, fxStep, 720);
						}
						break;

					case 8:
					case 9:
						// wipe from the right with a soft edge of fxSize pixels
						if(fxStep > fxSize) {
							int iW = fxStep - fxSize - fxOffset;
							int iPx[] = new int[iW * 720];
							bgBackBitmap.setPixels(iPx, 0, iW, 1280
									- iW - fxOffset, 0, iW, 720);
							fxOffset = fxStep - fxSize;
							if(fxSize > 0) {
								if(fxOffset + fxSize <= 1280) {
									int iEdge[] = new int[fxSize * 720];
									bgBackBitmap.getPixels(iEdge, 0,
											fxSize, 1280 - fxSize - fxOffset, 0,
											fxSize, 720);
									int iLimit = fxSize * 720;
									for(int i1 = 0; i1 < fxSize; i1++) {
										int a = ((i1 * 254) / fxSize + 1) << 24;
										for(int j1 = 0; j1 < iLimit; j1 += fxSize)
											iEdge[(fxSize - 1 - i1) + j1] = (iEdge[(fxSize - 1 - i1)
													+ j1] & 0xffffff)
													| a;
									}
									bgBackBitmap.setPixels(iEdge, 0,
											fxSize, 1280 - fxSize - fxOffset, 0,
											fxSize, 720);
									break;
								}
								int iRest = 1280 - fxOffset;
								int iEdge[] = new int[iRest * 720];
								bgBackBitmap.getPixels(iEdge, 0, iRest,
										1280 - iRest - fxOffset, 0,
										iRest, 720);
								int iLimit = iRest * 720;
								for(int i1 = 0; i1 < iRest; i1++) {
									int a = ((i1 * 254) / fxSize + 1) << 24;
									for(int j1 = 0; j1 < iLimit; j1 += iRest)
										iEdge[(iRest - 1 - i1) + j1] = (iEdge[(iRest - 1 - i1)
												+ j1] & 0xffffff)
												| a;
								}
								bgBackBitmap.setPixels(iEdge, 0, iRest,
										1280 - iRest - fxOffset, 0,
										iRest, 720);
							}
							break;
						}
						if(fxSize > 0) {
							int mi = fxSize - fxStep;
							int iPx[] = new int[fxStep * 720];
							bgBackBitmap.getPixels(iPx, 0, fxStep,
									1280 - fxStep - fxOffset, 0,
									fxStep, 720);
							int iLimit = fxStep * 720;
							for(int i1 = 0; i1 < fxStep; i1++) {
								int a = (((i1 + mi) * 254) / fxSize + 1) << 24;
								for(int j1 = 0; j1 < iLimit; j1 += fxStep)
									iPx[(fxStep - 1 - i1) + j1] = (iPx[(fxStep - 1 - i1)
											+ j1] & 0xffffff)
											| a;
							}
							bgBackBitmap.setPixels(iPx, 0, fxStep,
									1280 - fxStep - fxOffset,
									0, fxStep, 720);
						}
						break;

					// Slides: the old image moves by fxStep while the new one trails it by fxSize,
					// so at the last step the new image sits at 0. 10 moves down, 11 up, 12 right
					// and 13 left.
					case 10:
						bgBackCanvas.drawBitmap(bgWorkBitmap, 0.0F, fxStep,
								null);
						bgBackCanvas.drawBitmap(bgCanvasBitmap, 0.0F, fxStep
								- fxSize, null);
						break;

					case 11:
						bgBackCanvas.drawBitmap(bgWorkBitmap, 0.0F, -fxStep,
								null);
						bgBackCanvas.drawBitmap(bgCanvasBitmap, 0.0F, fxSize
								- fxStep, null);
						break;

					case 12:
						bgBackCanvas.drawBitmap(bgWorkBitmap, fxStep, 0.0F,
								null);
						bgBackCanvas.drawBitmap(bgCanvasBitmap, fxStep
								- fxSize, 0.0F, null);
						break;

					case 13:
						bgBackCanvas.drawBitmap(bgWorkBitmap, -fxStep, 0.0F,
								null);
						bgBackCanvas.drawBitmap(bgCanvasBitmap, fxSize
								- fxStep, 0.0F, null);
						break;

					default:
						break;
				}
				gameView.invalidate();
				if(mode != 1) {
					int iWait = iTime - (int) (System.currentTimeMillis() - fxStartMs);
					handler.postDelayed(this, iWait < 0 ? 0 : iWait);
				}
				break;
			}

			case 10:
				mode = 1;
				break;

			case 11:
				// Twenty frames stmup01..stmup20, one every 50 ms, each centered horizontally; a
				// missing frame is skipped. After the last frame the fade layer clears and the
				// script resumes.
				if(upFrame < 20) {
					handler.postDelayed(this, 50L);
					upFrame++;
					try {
						byte bm[] = GameFileStore.readFile(String.format("stmup%02d.png",
								Integer.valueOf(upFrame)));
						if(bm != null) {
							BitmapFactory.Options opt = new BitmapFactory.Options();
							opt.inPurgeable = true;
							Bitmap tmpBm = BitmapFactory.decodeByteArray
									(bm, 0, bm.length, opt);
							float a = (bgCanvas.getWidth() - tmpBm
									.getWidth()) / 2;
							bgCanvasBitmap
									.eraseColor(android.graphics.Color.TRANSPARENT);
							bgCanvas.drawBitmap(tmpBm, a, 0.0F, null);
							tmpBm.recycle();
						}
					} catch (Exception exception) {
					}
					gameView.invalidate();
					break;
				}
				fadeAlpha = 0;
				fadePaint.setAlpha(fadeAlpha);
				upFrame = 0;
				mode = 1;
				gameView.invalidate();
				break;

			default:
				break;
		}
		while(mode == 1) {
			logMessage("AdvRun#run", (new StringBuilder())
					.append("bPlayingVoice=").append(voicePlaying)
					.toString());
			// While a voice plays the script waits. pollVoiceState resumes it when the voice ends
			// or is tapped away.
			if(voicePlaying) {
				voicePending = true;
				break;
			}
			voiceId = 0;
			logMessage(
					"advrun",
					(new StringBuilder())
							.append("iTalkDrawPos=")
							.append(talkDrawPos)
							.append(":tmpTxt.length=")
							.append(talkFull.length()).toString());
			runScript();
			if(mode != 12)
				continue;
			// Chapter end. The effect values are kept so the saveCurrentState call, which clears
			// them, does not change the transition into the next chapter.
			int bgOrg[] = {bgEffect, transitionMode};
			// The prologue (chapter 0) stores the "prologue" preference and goes on to chapter 1
			// with an empty label log.
			if(chapter == 0) {
				if(!prefs.getBoolean("prologue", false)) {
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("prologue", true);
					edit.commit();
				}
				saveCurrentState();
				bgEffect = bgOrg[0];
				transitionMode = bgOrg[1];
				chapter = 1;
				label = 0;
				page = 0;
				labelLog = new int[0];
				if(loadScriptFile())
					continue;
			}
			// Chapters numbered 1..4 within their hundred go on to chapter + 1. Two label values
			// lead to 602 from 302, or to the title from 604.
			if(chapter % 100 > 0 && chapter % 100 < 5) {
				int ch = chapter % 100;
				int chapId = chapter + 1;
				if(chapter == 302 && label == 900000) {
					chapId = 602;
					saveCurrentState();
					bgEffect = bgOrg[0];
					transitionMode = bgOrg[1];
					chapter = 602;
					label = 0;
					page = 0;
					labelLog = new int[0];
					charaSlots[0][0] = 0;
					charaSlots[1][0] = 0;
					if(loadScriptFile())
						continue;
				}
				if(chapter == 604
						&& (label == 900001 || label == 900002)) {
					returnToTitle();
					return;
				}
				// Unlock id "10" + (ch + 1) + "00": chapter 102 gives ch 2 and id 10300. -1 opens
				// the trailer screen, 0 shows the download-required dialog, and a chapter ending
				// in 1 hands over to the main screen in mode 9.
				int iDLC = Integer.parseInt(String.format("10%d00",
						Integer.valueOf(ch + 1)));
				saveCurrentState();
				if(GameFileStore.isUnlocked(iDLC) == -1) {
					iconLayout.setVisibility(View.GONE);
					talkView.setVisibility(View.GONE);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					exitRequested = true;
					Intent it = new Intent(getApplicationContext(),
							Trailer.class);
					it.putExtra("charaid", ch);
					it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(it);
					finish();
					return;
				}
				if(GameFileStore.isUnlocked(iDLC) == 0) {
					iconLayout.setVisibility(View.GONE);
					talkView.setVisibility(View.GONE);
					showDialog(104006);
					return;
				}
				if(chapter % 100 == 1) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					exitRequested = true;
					Intent it = new Intent(getApplicationContext(),
							main.class);
					it.putExtra("mode", 9);
					startActivity(it);
					finish();
					return;
				}
				bgEffect = bgOrg[0];
				transitionMode = bgOrg[1];
				chapter = chapId;
				label = 0;
				page = 0;
				labelLog = new int[0];
				charaSlots[0][0] = 0;
				charaSlots[1][0] = 0;
				if(loadScriptFile())
					continue;
			}
			// Any other chapter end, or a next script that fails to load, returns to the title.
			returnToTitle();
			break;
		}
	}
}
