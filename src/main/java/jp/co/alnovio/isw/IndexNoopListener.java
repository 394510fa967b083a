/*
 * Dialog action that overrides no callbacks and only keeps its index screen.
 */
package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;

final class IndexNoopListener extends AdminAction {
	final ImagesIndex screen;
	IndexNoopListener ( final ImagesIndex screen ) {
		this.screen = screen;
	}
}
