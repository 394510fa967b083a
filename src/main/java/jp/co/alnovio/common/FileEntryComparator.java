/*
 * Comparison is by UTF-16 code units and case-sensitive; for example, "B.png" sorts before
 * "a.png".
 */
package jp.co.alnovio.common;

import java.util.Comparator;

import jp.co.alnovio.isw.PackFileEntry;

/** ファイル名の String.compareTo 順 (openFile の二分探索と同じ順) */
final class FileEntryComparator implements Comparator<PackFileEntry>
{
	public final int compare(PackFileEntry a, PackFileEntry b)
	{
		return a.fileName.compareTo(b.fileName);
	}
}
