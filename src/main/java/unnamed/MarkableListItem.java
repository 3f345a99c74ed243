/*
 * A focusable two-row list entry drawn by hand. It shows an optional icon on the leading side, a
 * first-row text beside it, and a second row with one text next to the icon and one at the far
 * edge, plus a check mark when the entry is marked. The constructor fixes the layout sizes from
 * the owning form and the string table. setTexts clips texts to the free width before painting.
 * traverse and setMarked keep the owner's selected item, its marked count and this item's commands
 * in step with focus and mark state.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MarkableListItem extends CustomItem {

	/**
	 * Supplies widths, fonts, commands and the item list; layout, painting and traversal all read
	 * it, so it must be set before any of them run.
	 */
	private SortableForm owner;

	Image icon;
	/** フォーカス中かどうか */
	boolean focused;
	/** true の場合、マーク操作を行わない */
	boolean fixed;
	boolean marked;
	private String[] texts;
	// 行数
	private final int rowCount;
	// 項目の高さ
	private final int contentHeight;
	// 2 行目テキストの Y 座標
	private final int secondRowBaseline;
	// アイコンのサイズ
	private int maxIconWidth;
	/**
	 * setIcon rejects any icon larger than this box; text positions start after its width plus two
	 * margins.
	 */
	private int maxIconHeight;
	// アイコン横間隔
	private int oneRowIconMargin;
	private int twoRowIconMargin;

	/** 2 行の項目として生成 */
	protected MarkableListItem(SortableForm sf, boolean fixed ) {
		this(sf, fixed, 2);
	}

	/**
	 * @param sf 生成元のフォーム
	 * @param fixed true の場合マーク操作を行わない
	 * @param rows 使用されない (常に 2 行)
	 */
	protected MarkableListItem(SortableForm sf, boolean fixed, int rows ) {
		super(null);
		this.owner = sf;

		/* 内部アイテム間 */
		oneRowIconMargin = 1;
		// Each margin keeps its default of 1 when the string table lookup throws for any reason.
		try { oneRowIconMargin = StringTable.getInstance().getDecimalInt("li_one_row_icon_margin"); } catch (Exception e) {}
		twoRowIconMargin = 1;
		try { twoRowIconMargin = StringTable.getInstance().getDecimalInt("li_two_row_icon_margin"); } catch (Exception e) {}
		// 上間隔, 現在未使用
		try {  StringTable.getInstance().getDecimalInt("li_top_margin"); } catch (Exception e) {}

		/* 項目の高さ */
		contentHeight = BorderImages.getTypeHeight(2);
		maxIconWidth = SortableForm.getAvatarWidth(2);
		maxIconHeight = SortableForm.getAvatarHeight(2);
		/* 2 行目テキストの開始 Y 座標 */
		secondRowBaseline = (contentHeight / 2) + ((contentHeight / 2) - SortableForm.getLabelFont(owner).getHeight()) / 2;

		// The second-row Y computed above centres the label font in the lower half: with
		// contentHeight 40 and a 14-pixel font it is 20 + (20 - 14) / 2 = 23. rowCount is always
		// 2, so every rowCount == 1 branch in this class never runs.
		rowCount = 2;
		marked = false;

		// Unfixed items start with the owner's first command, the unmarked state, which setMarked
		// swaps for the second command and back.
		if( !fixed && SortableForm.isCommandsEnabled(owner)) {
			addCommand(SortableForm.getFirstCommand(owner));
		}
		setItemCommandListener(owner);
		this.fixed = fixed;
	}

	/**
	 * Always returns 0 here, so items ranked by this method compare as equal.
	 */
	public int getRank(MarkableListItem item, short sortBy, boolean reverse) {
		return 0;
	}

	/**
	 * @return 表示テキスト (この基底クラスでは null)
	 */
	public String[] getTexts()  {
		return null;
	}

	/** 表示テキストを設定し、表示幅に合わせて切り詰める */
	public final void setTexts(String[] t )  {
		// For two-row items the array needs at least three entries: index 0 is the first row, 1
		// the icon-side label, 2 the far-edge label.
		if (rowCount == 1 && t.length > 1) {
			throw new IllegalStateException();
		}
		// The caller's array is clipped in place and then kept, so the caller sees the shortened
		// strings.
		String[] texts = t;


		// 表示テキストの長さ制限
		int clipWidth;
		// With commands enabled a fixed 136 pixels is used; otherwise it is the form width minus
		// the icon box, a margin on each side and 2 pixels, e.g. 240 - 40 - 1 * 2 - 2 = 196.
		if (SortableForm.isCommandsEnabled(owner)) {
			clipWidth = 136;
		} else {
			clipWidth = owner.getWidth() - maxIconWidth - ((rowCount == 1) ? oneRowIconMargin : twoRowIconMargin) * 2 - 2;
		}

		/* 1 行目 */
		if( texts[0] != null )
			texts[0] = SortableForm.truncateText(texts[0], clipWidth, (rowCount == 1) ? SortableForm.getBaseFont(owner) : SortableForm.getItemFont(owner));
		/* 2 行目 */
		if (rowCount == 2) {
			/* 左側テキストのみの場合 */
			if (texts[1] != null && texts[2] == null ) {
				// A second-row text is clipped only when it is the only one set; when both are set
				// neither is shortened.
				texts[1] = SortableForm.truncateText(texts[1], clipWidth, SortableForm.getLabelFont(owner));
			} else
				// 右側テキストのみの場合
				if (texts[1] == null && texts[2] != null) {
					texts[2] = SortableForm.truncateText(texts[2], clipWidth, SortableForm.getLabelFont(owner));
				}
		}
		this.texts = texts;
		repaint();
	}


	/**
	 * @param icon 左側に表示するアイコン
	 */
	public void setIcon(Image icon) {
		// A null icon clears the current one; a non-null icon that does not fit raises
		// IllegalArgumentException and leaves the old icon in place.
		if (icon != null ) {
			if (icon.getWidth() > maxIconWidth || icon.getHeight() > maxIconHeight)
				throw new IllegalArgumentException("Invalid icon dimensions");
		}
		this.icon = icon;
		repaint();
	}

	/**
	 * アイコン幅を 0 にする。引数は使用しない。
	 * */
	public final void resetIconWidth(int width) {
		// Texts then start right after the margins and get the extra clip width; afterwards
		// setIcon rejects any non-null icon.
		maxIconWidth = 0;
	}

	protected int getMinContentHeight()  {
		return contentHeight;
	}

	/**
	 * The item always claims the full form width.
	 */
	protected int getMinContentWidth()  {
		return owner.getWidth();
	}

	protected int getPrefContentHeight(int width)  {
		return contentHeight;
	}

	protected int getPrefContentWidth(int height)  {
		return owner.getWidth();
	}


	// -------------------------------------------------------------------
	// 以下、描画処理
	//
	protected void paint(Graphics g, int width, int height) {
		boolean rtol = MiscUtil.isLocalFlagSet();  // 右から左への表示の場合 true

		Image icon = this.icon;
		int iconMargin = (rowCount == 2) ? twoRowIconMargin : oneRowIconMargin;
		int w = owner.getWidth();

		/* フォーカス時の枠 */
		if(focused){
			// The frame is drawn first so the icon and texts appear over it.
			BorderImages.drawTypeFrame(g, 0, 0, rowCount, w);
		}

		if (icon != null) {
			int la;
			// 右から左への表示の場合
			if (rtol) {
				// The icon is centred in the icon box after the margin: with margin 2, box 40 and
				// a 32-pixel icon, x is 2 + 4 = 6 from the left, or w - 6 - 32 when drawn from the
				// right.
				la = w - (iconMargin + (maxIconWidth - icon.getWidth()) / 2) - icon.getWidth();
			} else {
				la = iconMargin + (maxIconWidth - icon.getWidth()) / 2;
			}
			int ya = (contentHeight - icon.getHeight()) / 2;
			g.drawImage(icon, la, ya, Graphics.TOP | Graphics.LEFT );
		}

		if (texts != null) {
			// Colour index 3 is used while focused, 1 otherwise.
			g.setColor(Palette.getColor(this.focused ? 3 : 1));
			/* 1 行目 */
			if (texts[0] != null ) {
				Font font;
				int ya;
				if (rowCount == 1) {
					font = SortableForm.getBaseFont( this.owner);
					ya = (contentHeight - font.getHeight()) / 2;
				} else {
					font = SortableForm.getItemFont(this.owner);
					// The first row is centred vertically in the upper half of the item.
					ya = ((contentHeight / 2 ) - font.getHeight()) / 2;
				}
				g.setFont(font);

				// 表示方向に応じて左右切り替え
				if (rtol) {
					g.drawString(
											texts[0],
											w - (maxIconWidth + iconMargin * 2),
											ya,
											Graphics.TOP | Graphics.RIGHT);
				} else {
					g.drawString(texts[0], maxIconWidth + iconMargin * 2, ya, Graphics.TOP | Graphics.LEFT);
				}
			}
			/* 2 行目 */
			int ix ;
			ix = iconMargin ;
			int iw = w ;
			MarkableListItem li = this ;
			Graphics gl = g ;

			boolean rtolL = MiscUtil.isLocalFlagSet();

			if (li.texts != null) {
				gl.setColor(Palette.getColor(li.focused ? 3 : 1));

				if (li.rowCount == 2) {
					Font font = SortableForm.getLabelFont(li.owner);

					/* アイコン側のテキスト */
					if (li.texts[1] != null ) {
						gl.setFont(font);

						// 表示方向に応じて左右切り替え
						if (rtolL) {
							// 右寄せ
							gl.drawString(
													li.texts[1],
													iw - (li.maxIconWidth + ix * 2) ,
													li.secondRowBaseline,
													Graphics.TOP | Graphics.RIGHT);
						} else {
							// 左寄せ
							gl.drawString(
													li.texts[1],
													li.maxIconWidth + ix * 2 ,
													li.secondRowBaseline,
													Graphics.TOP | Graphics.LEFT);
						}
					}
					/* アイコンと反対側の端のテキスト */
					if (li.texts[2] != null) {
						// The far-edge text sits on the side opposite the icon, 2 pixels in from
						// the edge.
						gl.setFont(font);
						if (rtolL) {
							gl.drawString(
									li.texts[2],
									2,
									li.secondRowBaseline,
									Graphics.TOP | Graphics.LEFT);
						} else {
							gl.drawString(
									li.texts[2],
									iw - 2,
									li.secondRowBaseline,
									Graphics.TOP | Graphics.RIGHT);
						}

					}

				}
			}

		}
		// マーク表示
		if (marked) {
			// The mark image is loaded again on every paint of a marked item; when loading fails
			// no mark is drawn.
			Image mark = loadMarkIcon();

			if( mark != null){
				// Centred in the upper half, shifted down by one pixel.
				int ya = ((contentHeight / 2) - mark.getHeight()) / 2 +1;

				if (rtol) {
					g.drawImage(mark, 2, ya, Graphics.TOP | Graphics.LEFT);
				} else {
					// 右端に表示
					g.drawImage(mark, w - 2 , ya, Graphics.TOP | Graphics.RIGHT);
				}
			}
		}
	}

	/**
	 * paint メソッド内で利用するチェックマークアイコン
	 * */
	private static Image loadMarkIcon() {
		Image markIcon = null;
		try {
			// Returns null only on IOException from the resource load.
			markIcon = Image.createImage("/qgn_list_marked.gif");
		} catch (IOException ioEx1) {
			markIcon = null;
		}
		return markIcon;
	}


	protected boolean traverse(int dir, int width, int height, int[] visibleRect_inout) {
		// A traversal arriving while already focused moves on. In a non-selectable list, at the
		// last item going down or the first going up, the owner selects an edge item. Otherwise
		// the selection is cleared and focus dropped. Returning false lets focus leave this item.
		if (this.focused) {
			if (!SortableForm.isSelectable(owner)) {
				// リストの端で上下移動した場合
				if (dir == Canvas.DOWN && this == SortableForm.getItems(owner).lastElement()) {
					SortableForm.selectEdgeItem(owner, false);
				} else if (dir == Canvas.UP && this == SortableForm.getItems(owner).firstElement()) {
					SortableForm.selectEdgeItem(owner, true);
				}
			} else {
				// リストの選択状態を解除
				SortableForm.setSelectedItem(owner, null);
				this.focused = false;
			}
			// コマンド表示の更新
			owner.updateCommands();
			return false;
		}
		// The first traversal into the item makes it the owner's selection and returns true so
		// focus stays here.
		SortableForm.setSelectedItem(owner, this);
		this.focused = true;
		owner.updateCommands();
		return true;
	}

	protected void traverseOut() {
		// Only the flag is cleared; the owner's selected item is left as it is.
		focused = false;
	}

	// マーク状態を切り替える
	static void setMarked( MarkableListItem li, boolean marked, boolean fire) {
		// Fixed items and calls that do not change the state are ignored, so repeating a call does
		// not change the owner's count.
		MarkableListItem o = li;
		boolean m = marked;
		// fire の値にかかわらず常に更新する
		boolean f = true;

		// 固定アイテムは無視
		if (!o.fixed) {
			// マーク状態が変更された時のみ処理
			if (o.marked != m) {
				if (m) {
					// A marked item offers the second command instead of the first, and unmarking
					// restores the first.
					o.removeCommand(SortableForm.getFirstCommand( o.owner));
					o.addCommand(SortableForm.getSecondCommand( o.owner));
				} else {
					o.removeCommand(SortableForm.getSecondCommand( o.owner));
					o.addCommand(SortableForm.getFirstCommand( o.owner));
				}
				// アイテム一覧で同期してマーク数を更新
				synchronized (SortableForm.getItems(o.owner)) {
					// The count and the flag change together under the lock on the owner's item
					// list, so code synchronizing on that list sees them agree.
					o.owner.selectedCount += (m ? 1 : -1);
					o.marked = m;
				}
				if (f) {
					// f is always true, so the owner's command state is refreshed on every change.
					o.owner.updateCommandState();
				}
				o.repaint();
			}
		}
	}
}
