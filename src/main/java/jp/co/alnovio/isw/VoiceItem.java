/*
 * Plain data holder; index links back to the group entry, and unlockState decides the row's label
 * and action.
 */
package jp.co.alnovio.isw;

// コンテンツ一覧画面のリスト項目クラス。各項目はこのインスタンスで保持される

public final class VoiceItem {

	public String title;
	public long sequence;
	public byte [] image;
	public String subtitle;
	public int unlockState;
	public int index;
}
