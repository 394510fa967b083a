/*
 * A plain holder with no logic; any field that is not filled in stays 0 or null.
 */
package jp.co.alnovio.common;

/** テーブル(script)の一行。parseScriptTables が各欄を入れる */
public class ItemEntry
{
	public int type;
	public int id;
	public int value;
	public String title;
	public String file;
	public String name;
	public String note;
	public String category;
	public String detail;
}
