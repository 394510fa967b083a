/*
 * Carries out the title-menu choice held in selectedIndex. Indexes 0 to 4 open in-app screens, 5
 * to 8 open TitleActivity's URIs with ACTION_VIEW, and 9 shows dialog 105004; other values do
 * nothing. Only the no-save path of index 1 re-enables input here.
 */
package jp.co.alnovio.isw;

import android.content.Intent;

final class TitleMenuRunnable implements Runnable {
	final TitleActivity titleScreen;

	TitleMenuRunnable(TitleActivity activity) {
		super();

		this.titleScreen = activity;
	}

	@Override
	public void run() {
		Intent actIntent;

		switch(this.titleScreen.selectedIndex) {
		case 0:
			{
				actIntent = new Intent(this.titleScreen.getApplicationContext(), NewGameActivity.class);
				this.titleScreen.startActivity(actIntent);
				break;
			}
		case 1:
			{
				if(!this.titleScreen.hasSaveData) {
					// Removing the managed dialog first makes showDialog build it anew instead of
					// reusing a cached one; enableInput follows because no screen opens.
					this.titleScreen.removeDialog(109004);
					this.titleScreen.showDialog(109004);
					this.titleScreen.enableInput();
				}
				else {
					// Set before the screen starts, because TextLinkSetupTask and the option
					// listeners read this static value.
					TextLinkIndex.section = 1;
					actIntent = new Intent(this.titleScreen.getApplicationContext(), TextLinkIndex.class);
					this.titleScreen.startActivity(actIntent);
				}

				break;
			}
		case 2:
			{
				actIntent = new Intent(this.titleScreen.getApplicationContext(), PurchaseChar.class);
				this.titleScreen.startActivity(actIntent);
				break;
			}
		case 3:
			{
				AdvRun.mode = 40;
				actIntent = new Intent(this.titleScreen.getApplicationContext(), Option.class);
				this.titleScreen.startActivity(actIntent);
				break;
			}
		case 4:
			{
				actIntent = new Intent(this.titleScreen.getApplicationContext(), Special.class);
				this.titleScreen.startActivity(actIntent);
				break;
			}
		case 5:
			{
				actIntent = new Intent(Intent.ACTION_VIEW, TitleActivity.howToPlayUri);
				this.titleScreen.startActivity(actIntent);
				break;
			}
		case 6:
			{
				actIntent = new Intent(Intent.ACTION_VIEW, TitleActivity.moreGamesUri);
				this.titleScreen.startActivity(actIntent);
				break;
			}
		case 7:
			{
				actIntent = new Intent(Intent.ACTION_VIEW, TitleActivity.tweetUri);
				this.titleScreen.startActivity(actIntent);
				break;
			}
		case 8:
			{
				actIntent = new Intent(Intent.ACTION_VIEW, TitleActivity.homeUri);
				this.titleScreen.startActivity(actIntent);
				break;
			}
		case 9:
			{
				this.titleScreen.showDialog(105004);
				break;
			}
		}
	}
}
