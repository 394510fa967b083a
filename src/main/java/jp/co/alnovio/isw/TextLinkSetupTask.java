/*
 * Attaches click listeners to the TextLinkIndex option views. Options 0 and 1 always get one;
 * option 2 gets one only in section 1 with more than two options.
 */
package jp.co.alnovio.isw;

final class TextLinkSetupTask implements Runnable {
	final TextLinkIndex textLinkScreen;

	TextLinkSetupTask(TextLinkIndex index) {
		super();
		this.textLinkScreen = index;
	}

	@Override
	public void run() {
		this.textLinkScreen.optionViews[0].setOnClickListener(new TextLinkFirstListener(this));
		this.textLinkScreen.optionViews[1].setOnClickListener(new TextLinkSecondListener(this));
		if(TextLinkIndex.section == 1 && this.textLinkScreen.optionCount > 2) {
			this.textLinkScreen.optionViews[2].setOnClickListener(new TextLinkThirdListener(this));
		}
	}
}
