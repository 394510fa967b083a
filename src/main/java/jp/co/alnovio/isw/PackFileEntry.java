package jp.co.alnovio.isw;

// データファイルの項目クラス

public final class PackFileEntry {
	/**
	 * ItemDownloadTask fills fileName, fileSize, signature, shortName, enabled and key when it
	 * adds a new file.
	 */
	public String fileName;
	public long fileSize;
	public long timestamp;
	public String signature;
	public String shortName;
	public int flags;
	public boolean enabled;
	public byte [] key;
	public int pageIndex;
}
