/*
 * Voice list screen: a menu of groups from GameFileStore, where each group fills the list with one
 * row per voice entry. Rows share a placeholder image read from the store and show a title, a
 * subtitle and an unlock label; some entries are left out by id. Choosing a row stops any playing
 * voice, then either plays the entry's file or shows a dialog saying why it cannot. If the screen
 * restarts before any voice was chosen, it finishes with RESULT_OK.
 */
package jp.co.alnovio.isw;

import android.app.Dialog;
import android.os.Bundle;

import java.util.List;

import jp.co.alnovio.common.GameFileStore;

// コンテンツ一覧画面（ボイスのリスト）

public class Voice extends OHListActivity<VoiceItem> {

	private final String title = "ボイスリスト";
	
	@Override
	protected final String getItemText(int position, int viewId, VoiceItem obj) {
		String text = null;
		
		switch ( viewId ) {
			// These numbers are the row's view ids; any other id gets null text.
			case 16385:
				text = obj.title;
				break;
			case 16400:
				text = obj.subtitle;
				break;
			case 17408:
				text = obj.unlockState < 0 ? statusLabels[1] : statusLabels[0];
				break;
			default:
				break;
		}

		return text;
	}

	private final String statusLabels[] = {"", "未入手"};

	
	@Override
	protected final void populateItems(int position, List list) {
		// Switching to another group stops the voice; refilling the same group leaves it playing.
		if ( currentIndex != position ) GameFileStore.stopVoice();
		
		final int numItems = GameFileStore.group[position].length;
		
		for ( int i = 0; i < numItems; i++ ) {
			VoiceItem item = new VoiceItem();
			// The same placeholder file is read again for each entry. A failed read shows dialog 7
			// and stops, leaving the list partly filled and currentIndex unchanged.
			final byte [] b = GameFileStore.readFile(phImage);
			if ( b == null ) {
				showDialog(7);
				return;
			}
			item.image = b;
			item.title = GameFileStore.group[position][i].title;
			item.unlockState = GameFileStore.isUnlocked(GameFileStore.group[position][i].id);
			// index is the position within the group, not the list row, because skipped entries
			// shift rows; onItemSelected uses it to find the file.
			item.index =  i;
			item.subtitle = GameFileStore.group[position][i].name;
			
			// Id 40203 gives 203 % 100 = 3 and is skipped; 40207 gives 7 and is listed.
			if ( (GameFileStore.group[position][i].id - 40000) % 100 < 5 ) {
				// IDの下二桁が5未満の項目は一覧に出さない
				continue;
			}
			list.add(item);
		}
		
		currentIndex = position;
	}

	private int currentIndex;
	
	@Override
	protected final byte [] loadImage(VoiceItem obj) {
				
		return obj.image;
	}
	
	private final String bgImage = "stmbg011.jpg";
	private final String phImage = "stmvl.png";
	
	@Override
	protected final void onItemSelected(int pnum, int position, VoiceItem obj) {
		voicePlayed = true;
		GameFileStore.stopVoice();
		
		if ( obj != null ) {
			// A negative state shows the code message, 0 shows the missing-file message, and a
			// positive state plays the voice.
			if ( obj.unlockState < 0 ) {
				showDialog(BDIALOG_SKIP);
			} else {
				if ( obj.unlockState == 0 ) {
					showDialog(BDIALOG_REPLAY);
				} else {
					GameFileStore.playVoice(GameFileStore.group[pnum][obj.index].file);
				}
			}
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setBackgroundImage(bgImage);

		setTitle(title);
		
		// The tables are parsed before the menu is built from their group names.
		GameFileStore.parseScriptTables();
		
		setupMenu(GameFileStore.groupName);	
	}

	private static final int BDIALOG_CLOSE = 120001;
	private static final int BDIALOG_BACKERROR = 120002;
	private static final int BDIALOG_SKIP = 120003;
	private static final int BDIALOG_REPLAY = 120004;
	private static final int BDIALOG_PHERROR = 120005;

	@Override
	protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	switch ( id ) {
    	case BDIALOG_BACKERROR:
    		dialog = new VoicePlaceholderAction(this).createDialog(this, "UnknownError", "OK", null, false);
    		break;
    	case BDIALOG_CLOSE:
			dialog = new VoiceCloseAction(this, "ファイルが読み込めません。\n設定画面より「ファイル管理⇒更新チェック」を行なって下さい。", "OK").createDialog(this);
    		break;
    	case BDIALOG_SKIP:
    		dialog = new VoicePlaceholderAction(this).createDialog(this, "キャンペーン等で特典コードを入手してください。", "OK", null, false);
    		break;
    	case BDIALOG_REPLAY:
    		dialog = new VoicePlaceholderAction(this).createDialog(this, "ファイルがありません。\n設定画面より「ファイル管理⇒更新チェック」を行なって下さい。", "OK", null, false);
    		break;
    	case BDIALOG_PHERROR:
    		dialog = new VoicePlaceholderAction(this).createDialog( this, "キャラクター本編をご購入いただくと\n解禁されるおまけボイスです。", "OK", null, false);
    		break;
    	default:
    		// Any other id goes to the base class.
    		dialog = super.onCreateDialog(id);    		
    	}
    		
		return dialog;
	}

    @Override
    public void onRestart() {
    	super.onRestart();

		// voicePlayed is set on the first selection and is not cleared here, so after a selection,
		// restarts keep the screen open.
		if ( ! voicePlayed ) {
    		setResult(RESULT_OK);
    		finish();
		}

    }

	
	boolean voicePlayed = false;

}
