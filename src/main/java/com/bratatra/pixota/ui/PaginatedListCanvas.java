/*
 * Draws one page of photo items on a canvas, either as a vertical list with a scrollbar or as a
 * 3x3 grid. Arrow keys move the selection through selRow and selColumn. Moving past the first or
 * last cell calls the owner browser's previousPage or nextPage, which is expected to supply the
 * new page. Fire is forwarded to the owner as the list select command. Each paint draws the
 * background, the scrollbar, the items with the selection highlight, and a title line made of the
 * title plus the selected item's name, shortened to fit.
 */
package com.bratatra.pixota.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class PaginatedListCanvas extends Canvas {

	private Vector items;

	private Font font;
	
	private int layoutMode = 1; // 0: list, 1: grid
	
	boolean navigable = true, active = true;
	
	private AbstractImageBrowser owner;
	
	/**
	 * cellWidth starts as the full usable screen width. The constructor keeps that value in list
	 * mode and replaces it in grid mode.
	 */
	private int columns = 1, rows = 1, cellWidth = new MeasureCanvas().getWidth(), cellHeight, maxItems=9,
				offsetX = -5, offsetY = 15, 
				pageCount, pageIndex, 
				textY = -3,
				maxTextWidth, 
				maxItemChars;
	
	/**
	 * navState 2 marks that DOWN was refused at the last row. The next UP then only resets it to 1
	 * and leaves the selection where it is.
	 */
	private int navState = 0, // 0: no nav ; 1: navigating ; 2: no further navigation
				selColumn=0,
				selRow=0;
	
	private int selectedColor, backgroundColor;
	private Image icon;
	
	private String title;
	
	public PaginatedListCanvas (String title, Vector items, int itemHeight, Display display, AbstractImageBrowser owner, int layoutMode, int pageCount, int pageIndex, Image icon) {
		this.title = title;
		this.items = items;
		this.layoutMode = layoutMode;
		this.pageCount = pageCount;
		this.pageIndex = pageIndex;
		this.icon = icon;
		
		this.owner = owner;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		MeasureCanvas m = new MeasureCanvas();
		if (layoutMode == 1) {
			// A grid cell is a third of the usable screen minus a margin. For example, a 240x300
			// screen gives cells 75 wide and 93 high.
			cellWidth = m.getWidth()/3-5;
			cellHeight = m.getHeight()/3-7;	
			columns = 3;
			rows = 3;
		} else {
			// In list mode cellHeight is set from itemHeight + 1, and columns holds the item
			// count. The first item must exist and have a thumbnail.
			cellHeight = itemHeight+1;
			columns = items.size();
			int imgWidth = ((PhotoItem)items.elementAt(0)).getThumbnail().getWidth();
			// The characters left beside the thumbnail, measured in widths of 'e'. For example, a
			// screen 240 wide, a thumbnail 32 wide and an 'e' 6 wide give (240-2-32-9-15)/6 = 30.
			maxItemChars = (m.getWidth()-2-imgWidth-9-15)/font.charWidth('e');
		}
		int textWidth = m.getWidth()-6;
		if (this.icon != null)
			textWidth -= 15;
		// The title width in characters. An icon takes 15 more pixels away from it.
		maxTextWidth = textWidth/font.charWidth('e');
		
		// Opaque gray, with 0x74 in each of the red, green and blue channels.
		backgroundColor = 0xff000000 + 0x740000 + 0x74 + 0x7400;
		selectedColor = 0xffffffff;
		
		textY = 0;
	}

	public void setItem(int i, PhotoItem item) {
		items.setElementAt(item, i);
		repaint();
	}
	
	public PhotoItem getItem (int index) {
		return (PhotoItem)items.elementAt(index);
	}
	
	public int getSelectedIndex() {
		// In list mode the row alone is the index. In grid mode rows is 3, so row 1, column 2
		// gives 1*3+2 = 5.
		if (layoutMode == 0)
			return selRow;
		else 
			return (selRow)*rows + selColumn;
	}
	
	private void paintList (Graphics g, int width, int height) {
		int oldColor = g.getColor();
		
		/* Gridhintergrund loeschen */
		g.setColor(backgroundColor);
		g.fillRect(0, 0, width, height);
		
		/* Scrollbar hintergrund zeichnen */
		g.setColor(selectedColor);
		g.setFont(font);
		int textHeight = font.getHeight();
		
		// The scrollbar outline runs down the right edge, from below the title line to 3 pixels
		// above the bottom.
		g.drawRoundRect(width-15, textHeight, 10, height-textHeight-3, 5, 5);
		
		/* Scrollbar position einzeichnen */
		int numScrollElements = ((height-textHeight-6)/pageCount);
		int scrollPos = numScrollElements*pageIndex+3;
		 
		g.setColor(selectedColor);
		g.fillRoundRect(width-12, scrollPos+textHeight, 5, numScrollElements, 5, 5);
		
		/* Auswahlbalken und currentpage item zeichnen */
		if (layoutMode == 0) {
			// The selection bar is filled in selectedColor before the items are drawn, so the
			// thumbnails and text appear on top of it.
			g.fillRoundRect(selColumn * cellWidth + offsetX, (selRow) * cellHeight + offsetY + 4, cellWidth - 2 * offsetX - 23, cellHeight - 1, 6, 6);
			for (int index = 0; index < items.size(); index++) {
				PhotoItem pi = (PhotoItem)items.elementAt(index);
				Image thumbnail = pi.getThumbnail();
				Image checkMarkImage = pi.getPreview();
				int textOFfsetY = cellHeight/4; 
				/* aktuelle Seite */
				g.drawImage(thumbnail, selColumn * cellWidth + 2, index * cellHeight + thumbnail.getHeight()/2 + cellHeight - 5 + PixotaMIDlet.imageOffsetY, Graphics.BOTTOM | Graphics.LEFT);

				
				if (checkMarkImage != null) {
					g.drawImage(checkMarkImage, cellWidth - offsetX - 13, index * cellHeight - (textY + textOFfsetY) + cellHeight + offsetY - 1 + PixotaMIDlet.imageOffsetY, Graphics.BOTTOM | Graphics.RIGHT);
				}
				// The selected row's name is drawn in the background color so it contrasts with
				// the bar. The color is reset afterwards for the other rows.
				if (index == selRow) {
					g.setColor(backgroundColor);
					g.drawString( PaginatedListCanvas.abbreviate(pi.getName(), maxItemChars), selColumn * cellWidth + offsetX + 5 + thumbnail.getWidth() + 9, index * cellHeight - (3 + textOFfsetY) + cellHeight + offsetY + PixotaMIDlet.imageOffsetY, Graphics.BOTTOM | Graphics.LEFT);
					g.setColor(selectedColor);
				} else 
					g.drawString( PaginatedListCanvas.abbreviate(pi.getName(), maxItemChars), selColumn * cellWidth + offsetX + 5 + thumbnail.getWidth() + 9, index * cellHeight - (3 + textOFfsetY) + cellHeight + offsetY + PixotaMIDlet.imageOffsetY, Graphics.BOTTOM | Graphics.LEFT);						
			}
		} else if (layoutMode == 1) {
			g.fillRect(offsetX + selColumn*cellWidth + 7, offsetY + selRow*cellHeight + 3, cellWidth - offsetX - 9, cellHeight);
			int index = 0;
			// Items fill the grid row by row. The inner variable named row picks the horizontal
			// cell and column picks the vertical one.
			for (int column = 0; column < columns; column++) {
				for (int row = 0; row < rows; row++) {
					if (index <= items.size()-1 && index <= maxItems) {
						PhotoItem pi = (PhotoItem)items.elementAt(index);
						index++;
						g.drawImage(pi.getThumbnail(), cellWidth/2 + row * cellWidth, cellHeight/2 + column * cellHeight + offsetY + PixotaMIDlet.imageOffsetY, Graphics.VCENTER | Graphics.HCENTER);					
						Image checkMarkImage = pi.getPreview();
						if (checkMarkImage != null) {
							g.drawImage(checkMarkImage, cellWidth/2 + row * cellWidth, cellHeight/2 + column * cellHeight + offsetY + PixotaMIDlet.imageOffsetY, Graphics.VCENTER | Graphics.HCENTER);
						}
						if (column == selRow)
							g.setColor(backgroundColor);
						g.setColor(selectedColor);
					}
				}					
			}			
		}
		/* Titel und Name des ausgewaehlten Eintrags in der Titelzeile anzeigen */
		PhotoItem pi = (PhotoItem)items.elementAt(selRow*rows + selColumn);
		String picName = pi.getName();
		String cropName = title + picName;
		picName = PaginatedListCanvas.abbreviate(cropName, maxTextWidth);
		int iconWidthOffset = 0;
		if (this.icon != null) {
			g.drawImage(this.icon, 3, 3, Graphics.TOP | Graphics.LEFT);
			iconWidthOffset = 20;
		}
		g.drawString(picName, 3 + iconWidthOffset, textY, Graphics.TOP | Graphics.LEFT);
		
		g.setColor(oldColor);
	}
	
	/**
	 * Keeps the first 4 characters, "..", and the last area-6 characters, so the result is exactly
	 * area long. For example, area 10 and "abcdefghijklmn" give "abcd..klmn". An area below 6
	 * makes the tail start index run past the text's end.
	 */
	private static String abbreviate(String text, int area) {
		//wenn der Text mehr als area Zeichen hat, ein shorten vornehmen
		if (text.length() > area) {
			StringBuffer sb = new StringBuffer(area);
			sb.append(text.substring(0, 4));
			sb.append("..");
			sb.append(text.substring(text.length()-area+6, text.length()));
			return sb.toString();
		} else
			return text;
	}
	
	/**
	 * Moves the selection for one game action; 0 only repaints. Edges are checked first: UP at the
	 * top row and DOWN at the last item change the page, and the selection is placed at the end or
	 * start beforehand. Arrow moves happen only while both navigable and active are set. A false
	 * result means the move was refused at a list edge.
	 */
	private boolean navigate(int stepRequ) {
		if (layoutMode == 0) {
			if (stepRequ == 0 || stepRequ == UP && selRow == 0 || stepRequ == DOWN && selRow == items.size()-1) {
				if (stepRequ == UP && selRow == 0) {
					selRow = items.size()-1;
					owner.previousPage();
				} else if (stepRequ == DOWN && selRow == items.size()-1) {
					selRow = 0;
					owner.nextPage();
				} else if (stepRequ == 0) {
					repaint();
				}
				return true;
			}
			if (navigable && active) {
				switch (stepRequ) {
				case UP: 
						 if (navState == 2) { navState = 1; break; }
						 if (selRow > 0) {
							 selRow--;
							 // Only the old and new cells are repainted, not the whole canvas.
							 repaint(selColumn * cellWidth, (selRow + 1) * cellHeight, cellWidth, cellHeight);
							 repaint(selColumn * cellWidth, (selRow) * cellHeight, cellWidth, cellHeight);
						 } else {
							 navState = 0;
							 return false;
						 }
						 break;
				case DOWN: 
						 if (navState == 0) navState = 1;
						 // In list mode columns holds the item count, so this is a bound on the
						 // row.
						 if (selRow < columns-1) {
							selRow++;
							repaint(selColumn * cellWidth, (selRow - 1) * cellHeight, cellWidth, cellHeight);
							repaint(selColumn * cellWidth, (selRow) * cellHeight, cellWidth, cellHeight);
						 } else {
							 navState = 2;
							 return false;
						 }
						 break;
				}
			}
		} else if (layoutMode == 1) {
			if (stepRequ == 0 || stepRequ == UP && selRow == 0 || stepRequ == DOWN && (selRow+1)*rows + selColumn >= items.size()) {
				if (stepRequ == UP && selRow == 0) {
					// Jumps to the last row of a page the size of the current one. For example,
					// with 7 items and rows 3, the row is 7/3 = 2. With selColumn 1, index 2*3+1 =
					// 7 is past the end, so the row drops back to 1.
					selRow = items.size()/rows;
					if ((selRow*columns + selColumn) >= items.size() && selRow != 0)
						selRow-=1;
					owner.previousPage();
				} else if (stepRequ == DOWN && (selRow+1)*rows + selColumn >= items.size()) {
					selRow = 0;
					owner.nextPage();
				} else if (stepRequ == 0) {
					repaint();
				}
				return true;
			}
			if (navigable && active) {
				switch (stepRequ) {
					case UP: 
						 if (navState == 2) { navState = 1; break; }
						 if (selRow > 0) {
							 selRow--;
							 repaint(selColumn * cellWidth, (selRow + 1) * cellHeight, cellWidth, cellHeight);
							 repaint(selColumn * cellWidth, (selRow) * cellHeight, cellWidth, cellHeight);
						 } else {
							 navState = 0;
							 return false;
						 }
						 break;
					case DOWN: 
						 if (navState == 0) navState = 1;
						 // DOWN is allowed only when the cell directly below holds an item.
						 if (selRow < columns-1 && (selRow+1)*rows + selColumn < items.size()) {
							selRow++;
							repaint(selColumn * cellWidth, (selRow - 1) * cellHeight, cellWidth, cellHeight);
							repaint(selColumn * cellWidth, (selRow) * cellHeight, cellWidth, cellHeight);
							repaint();
						 } else {
							 navState = 2;
							 return false;
						 }
						 break;
					 case LEFT:
						 if (selColumn > 0) {
							selColumn--;
							repaint((selColumn + 1) * cellWidth, (selRow) * cellHeight, cellWidth, cellHeight); // alter
							repaint((selColumn) * cellWidth, (selRow) * cellHeight, cellWidth, cellHeight); // neuer
						 } else if (selColumn == 0) {
							 if (selRow == 0) {
								 selRow = (items.size()-1)/rows;
								 selColumn = (items.size()-1)%rows;
								 owner.previousPage();
							 } else {
								selRow--;
								selColumn = rows-1;
								repaint((selColumn + 1) * cellWidth, (selRow) * cellHeight, cellWidth, cellHeight); // alter
								repaint((selColumn) * cellWidth, (selRow) * cellHeight, cellWidth, cellHeight); // neuer
							 }
						 }
						 break;
					 case RIGHT:
						 // RIGHT moves within the row while a next item exists. At the last column
						 // it wraps to the next row, or to the next page from the last row. If the
						 // current item is the last one, it returns to column 0 of the same row.
						 if (selColumn < rows-1 && selRow*rows+selColumn + 1 < items.size()) {
							selColumn++;
							repaint((selColumn - 1) * cellWidth, (selRow) * cellHeight, cellWidth, cellHeight); // alter
							repaint((selColumn) * cellWidth, (selRow) * cellHeight, cellWidth, cellHeight); // neuer
						  } else if (selColumn == rows-1) {
							  if (selRow == columns-1) {
								  selColumn = 0;
								  selRow = 0;
								  owner.nextPage(); 
							  } else {
								  if (selRow * rows + selColumn + 1 == items.size()) {
									  selColumn = 0;
									  repaint();
								  } else {
								  selRow++;
								  selColumn = 0;
								  repaint((selColumn + 1 ) * cellWidth, (selRow) * cellHeight, cellWidth, cellHeight); // alter
								  repaint((selColumn) * cellWidth, (selRow) * cellHeight, cellWidth, cellHeight); // neuer
								  }
							  }
						  } else {
							  // Not at the last column but with no item to the right: only the
							  // last item triggers the next page.
							  if (selRow * rows + selColumn + 1 == items.size()) {
								  selColumn = 0;
								  selRow = 0;
								  owner.nextPage();
							  }
						  } 
					 break;
				 }
			}
		}
		return true;	
	}

	public int getItemCount() {
		return items.size();
	}
	
	protected void paint (Graphics g) {
		paintList(g, getWidth(), getHeight());
	}
	
	protected void keyPressed (int keyCode) {
		// Keys are mapped through game actions, so device-specific key codes work too. A full
		// repaint follows every key.
		switch (getGameAction(keyCode)) {
		case Canvas.UP:
						navigate(Canvas.UP);
						break;
		case Canvas.DOWN:
						navigate(Canvas.DOWN);
						break;
		case Canvas.LEFT:
						navigate(Canvas.LEFT);
						break;
		case Canvas.RIGHT:
						navigate(Canvas.RIGHT);
						break;
		case Canvas.FIRE : 
						// Fire acts as a select on the owner, with this canvas as the displayable.
						owner.commandAction(List.SELECT_COMMAND, this);
						break;
		default:
		}
		repaint();
	}
	
	public void setSelection(int col, int row) {
		selColumn = col;
		selRow = row;
		repaint();
	}

	public int getSelectedColumn() {
		return selColumn;
	}

	public int getColumns() {
		return columns;
	}

	public void selectLast() {
		System.out.println("drin");
		if (layoutMode == 1) {
			// Places the selection on the last item. In grid mode columns is 3, so 8 items give
			// row 2, column 1.
			selRow = (items.size()-1)/columns;
			selColumn = (items.size()-1)%columns;
		} else {
			selRow = items.size()-1;
			selColumn = 0;
		}
		repaint();
		
	}

}
