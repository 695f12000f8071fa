import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class TextEditor {
   public final BrowserSession item;
   public VirtualKeyboard keyboard;
   public final InputBox inputBox;
   private BrowserSession container;
   public final FormatToolbar toolbar;
   public final FontSet fontSet;
   private final boolean disabled;
   private final int layoutMode;
   private final int scrollAxis;
   private final int lineHeight;
   private final int rowPitch;
   private boolean standalone;
   public boolean layoutPending;
   private int leftPad;
   private int iconIndex;
   private int caretPos;
   private int cachedCaretPos;
   private int[] caretCache;
   private int contentX;
   private int contentY;
   private int caretLine;
   private char[] pendingChars;
   private int pendingLength;
   private int highlightIndex;
   private char[] prefixChars;
   private int prefixLength;
   private char[] insertChars;
   private int insertLength;
   private int visibleRows;
   private volatile Object[] lineRanges;
   private volatile Object[] unwrappedLines;
   private volatile char[] textChars;
   private int textLength;
   private volatile TextBuffer textStore = new TextBuffer();
   private boolean hasSelection;
   private int[] selectionRange;
   private boolean touchActive;
   private boolean resetPending;
   private int contentHeight;
   private int pendingKey;
   private int topRow;
   private int visibleLineCount;
   private int lastKey;
   private int pendingKeyWidth;
   private int prefixWidth;
   private int totalWidth;
   private int contentBottom;
   private int innerWidth;
   private int wrapWidth;
   private int leftMargin;
   private int scrollX;
   private int pointerDownY;
   private int dragAnchor;
   private boolean dragging;
   private boolean selectionDragging;
   private int anchorOffset;
   private int anchorBase = -1;
   private boolean caretVisible;
   private boolean upperCase;
   private boolean upperLocked;
   private boolean showModeHint;
   private long lastKeyTime;
   private boolean textChanged;
   private boolean initialScroll;
   private int baseOffsetY;
   private int targetY;
   private int targetX;
   private int inputConstraints;
   private int inputType;
   private boolean keyHintShown;
   private int[] savedState;
   public boolean richText;
   private static long holdDelay = 1000L;
   private static int savedInputMode = -1;
   private static char[][] keyMap;
   private static int markerHeight;

   // Splits the text into [start, end] line ranges; wrapMode -1 only breaks at line feeds.
   private Object[] wrapText(char[] chars, int lineStart, int length, int wrapMode, int firstWidth, int nextWidth, boolean breakAtWords) {
      Vector lines = new Vector();
      int lineCount = 0;
      int end = length;
      int pos = 0;
      int start = 0;
      boolean endedWithBreak = false;

      while(pos < end) {
         char ch;
         if((ch = chars[pos]) == '\r') {
            if(start != pos || endedWithBreak) {
               lines.addElement(new int[]{start, pos});
            }

            if(++pos < end && chars[pos] == '\n') {
               ++pos;
            }

            start = pos;
            lineStart = pos;
            endedWithBreak = true;
            continue;
         }

         if(ch == '\n') {
            if(start != pos || endedWithBreak) {
               lines.addElement(new int[]{start, pos});
            }

            if(++pos < end && chars[pos] == '\r') {
               ++pos;
            }

            start = pos;
            lineStart = pos;
            endedWithBreak = true;
            continue;
         }

         if(++pos >= end) {
            lines.addElement(new int[]{start, pos});
            endedWithBreak = false;
            continue;
         }

         if(wrapMode != -1 && this.measureChars(chars, lineStart, pos - lineStart) > (++lineCount == 1?firstWidth:nextWidth)) {
            int breakPos = -1;
            if(breakAtWords) {
               int scan = pos;

               while(--scan > lineStart) {
                  if(chars[scan] <= ' ' || chars[scan] == '-' || chars[scan] == ',' || chars[scan] == '.' || chars[scan] == '!' || chars[scan] == '?' || chars[scan] == ';' || chars[scan] == ':') {
                     breakPos = scan + 1;
                     break;
                  }
               }
            }

            if(breakPos != -1 && this.measureChars(chars, breakPos, pos - breakPos) < (lineCount == 1?firstWidth:nextWidth)) {
               lines.addElement(new int[]{start, breakPos});
               pos = breakPos;
            } else {
               lines.addElement(new int[]{start, pos});
            }

            start = pos;
            lineStart = pos;
            endedWithBreak = false;
         }
      }

      if(endedWithBreak && pos >= end) {
         lines.addElement(new int[]{start, start});
      }

      Object[] result = new Object[lines.size()];

      for(int i = 0; i < lines.size(); ++i) {
         result[i] = lines.elementAt(i);
      }

      return result;
   }

   private void setText(String text) {
      this.textStore = new TextBuffer(text);
   }

   public TextEditor(BrowserSession item, BrowserSession container, int mode, boolean ignored, boolean richText) {
      this.item = item;
      this.container = container;
      this.inputBox = App.activeInput;
      if(this.inputBox != null) {
         this.inputConstraints = this.inputBox.getConstraints();
         this.inputType = this.inputBox.inputKind;
      }

      this.lastKey = Integer.MAX_VALUE;
      this.pendingKey = -1;
      this.setCaretPos(0);
      this.selectionRange = null;
      this.toolbar = new FormatToolbar(this);
      this.fontSet = new FontSet(this);
      this.lineHeight = FontSet.getLineHeight();
      this.savedState = this.container != null && this.container.currentPage != null?this.container.currentPage.loadState(this.container.currentPage.stateIndex, false):null;
      if(this.savedState != null) {
         this.leftPad = AppSettings.max(this.savedState[3], this.lineHeight);
         this.iconIndex = this.savedState[1];
      } else {
         this.leftPad = this.lineHeight;
         this.iconIndex = -1;
      }

      if(mode == 64) {
         this.standalone = true;
         if(savedInputMode != -1) {
            AppSettings.inputMode = savedInputMode;
            savedInputMode = -1;
         }

         if((this.inputConstraints & 255) == TextField.URL && (AppSettings.keyFlags & 1) != 0) {
            savedInputMode = AppSettings.inputMode;
            AppSettings.inputMode = 0;
         } else if((this.inputConstraints & 255) == TextField.DECIMAL && (AppSettings.keyFlags & 16) != 0) {
            savedInputMode = AppSettings.inputMode;
            AppSettings.inputMode = 4;
         }

         if(this.inputBox != null && !this.inputBox.multiLine || AppSettings.editorRows == 1) {
            this.layoutMode = 0;
            this.rowPitch = this.lineHeight + 1;
         } else {
            this.layoutMode = 1;
            this.rowPitch = this.lineHeight;
         }
      } else {
         this.layoutMode = 0;
         this.rowPitch = this.lineHeight + 1;
         savedInputMode = AppSettings.inputMode;
         if((AppSettings.keyFlags & 1) != 0) {
            AppSettings.inputMode = 0;
         }
      }

      BrowserSession.navigateTo(AppSettings.overlayKey(12362 + AppSettings.inputMode), null, null);
      if(AppSettings.inputMode <= 3) {
         savedInputMode = AppSettings.inputMode;
      }

      if(this.standalone && this.inputType != 3 && this.inputType != 6) {
         this.scrollAxis = this.layoutMode == 0?-1:2;
      } else if(container.currentPage != null && container.currentPage.pageType == 65 && this.inputType != 6) {
         this.scrollAxis = 1;
      } else {
         this.scrollAxis = 0;
      }

      if(this.container.currentPage != null) {
         int pageY = this.container.currentPage.scrollY;
         container.currentPage.scrollTo(this.container.currentPage.scrollX, pageY + 1);
         container.currentPage.scrollTo(this.container.currentPage.scrollX, pageY);
      }

      this.richText = richText;
      if(!this.richText) {
         this.toolbar.enabled = false;
      }

      SpanList content;
      if(this.richText && (content = this.item.parent.currentPage.loadRichContent()) != null) {
         this.setText(content.toString());
         this.textChanged = true;
         this.textStore.spans = content.copy();
         this.relayout();
         this.caretToEnd();
      } else if(this.standalone && this.inputBox != null) {
         this.setText(this.inputBox.getText());
         this.textChanged = true;
         this.relayout();
         this.caretToEnd();
      } else if(container.currentPage != null && container.currentPage.urlText != null && container.currentPage.pageType == -1 && !container.currentPage.urlText.startsWith("") && !container.currentPage.urlText.startsWith("") && !container.currentPage.urlText.startsWith("")) {
         this.setText(container.currentPage.urlText);
         this.textChanged = true;
         this.relayout();
         this.selectionRange = new int[]{0, this.textStore.text.length()};
      }

      if(this.inputBox != null && this.inputBox.selectionMode != 0) {
         int selectionEnd = this.textStore.text.length();
         // Unless the whole text is selected, the selection stops before the last '.'.
         if(this.inputBox.selectionMode != 2) {
            int pos = this.textStore.text.length();

            while(--pos >= 0) {
               if(this.textStore.charAt(pos) == '.') {
                  selectionEnd = pos;
                  break;
               }
            }
         }

         this.selectionRange = new int[]{0, selectionEnd};
         this.setCaretPos(selectionEnd);
      }

      this.item.offsetX = 0;
      this.item.offsetY = 0;
      this.item.offsetWidth = 0;
      this.item.offsetHeight = 0;
      this.item.slideTime = (int)System.currentTimeMillis();
      App.requestRepaint();
      if(this.scrollAxis == 2) {
         this.item.offsetHeight = -this.contentHeight;
      } else if(this.scrollAxis == 0) {
         this.targetY = -this.contentHeight;
         this.targetX = 0;
         this.item.offsetY = -this.contentHeight - 9;
      } else if(this.scrollAxis == 1) {
         int[] layout;
         if((layout = this.container.currentPage.getLayoutInfo()) != null) {
            this.baseOffsetY = layout[2];
         }

         if(this.inputType == 3) {
            this.item.offsetX = -this.item.viewWidth + this.baseOffsetY;
         }

         this.targetY = -this.item.viewWidth + this.baseOffsetY;
         this.targetX = 0;
         this.item.offsetWidth = -this.item.viewWidth + this.baseOffsetY;
      }

      this.initialScroll = true;
      this.resetPendingState();
      this.caretVisible = true;
      this.showModeHint = true;
      this.disabled = false;
      if(AppSettings.keyboardAvailable && AppSettings.hasPointer) {
         this.keyboard = new VirtualKeyboard(this);
         this.keyboard.enabled = true;
      }

   }

   public final void caretToEnd() {
      this.setCaretPos(this.textStore.text.length());
   }

   public final int getLastChar() {
      return this.textStore.text.length() > 0?this.textStore.charAt(this.textStore.text.length() - 1):0;
   }

   private void syncClipboard() {
      if(this.inputBox != null && !this.disabled) {
         InputBox.discard(this.textStore.toString());
      }

   }

   public static int mapKeyCode(int keyCode, int currentChar, boolean longPress) {
      if(keyMap != null) {
         char current = StringUtil.toLowerChar((char)currentChar);

         for(int row = keyMap.length - 1; row > 0; --row) {
            if(keyMap[row][0] == (char)keyCode) {
               int last = keyMap[row].length - 1;
               if(longPress && last > 1) {
                  return keyMap[row][0];
               }

               for(int col = 1; col < last && current != -1; ++col) {
                  if(keyMap[row][col] == current) {
                     return keyMap[row][col + 1];
                  }
               }

               if(last > 0) {
                  return keyMap[row][1];
               }

               return -1;
            }
         }

         if((keyMap[0][0] & 1) != 0 && (keyCode == 8 || keyCode >= 32 && keyCode <= 255 || keyCode >= 256 && keyCode <= 563 || keyCode >= 1024 && keyCode <= 1119)) {
            return keyCode;
         }

         String label;
         if((keyMap[0][0] & 2) == 0 && keyCode >= 32 && ((label = App.instance.keyNameOf(keyCode)).length() == 1 && Character.toLowerCase(label.charAt(0)) == Character.toLowerCase((char)keyCode) || keyCode == 32 && label.toLowerCase().equals(""))) {
            return keyCode;
         }
      }

      return -1;
   }

   private void resetPendingState() {
      if(this.resetPending) {
         this.upperCase = false;
         this.caretVisible = true;
         this.resetPending = false;
         App.requestRepaint();
      }

   }

   public final boolean isEnabled() {
      return !this.item.closed;
   }

   public final void relayout() {
      this.layoutPending = false;
      if(App.instance.updatingInput && this.container.currentPage != null && this.keyboard != null && this.keyboard.enabled) {
         this.keyboard.updateBounds();
      }

      if(App.instance.updatingInput && this.container.currentPage != null && this.toolbar != null && this.toolbar.enabled) {
         this.toolbar.layout();
      }

      int focusY = this.container.focusY;
      this.visibleRows = AppSettings.clamp(AppSettings.editorRows, 1, (this.item.getVisibleHeight() - 5) / (this.lineHeight + 1));
      this.updateRowHeight();
      if(this.standalone && this.inputType != 6) {
         if(this.anchorBase == -1) {
            this.anchorBase = this.contentHeight + this.toolbar.getLabelHeight();
            this.anchorOffset = this.item.viewY;
         }

         int minY = this.anchorOffset + this.toolbar.getLabelHeight();
         boolean fitsWidth = true;
         if(this.container.currentPage != null) {
            fitsWidth = this.container.viewWidth <= this.container.currentPage.pageWidth;
         }

         int maxY = App.displayHeight - App.barHeight - (fitsWidth?AppSettings.scrollbarWidth:0) - 8;
         if(this.container.focusY < minY) {
            int shift = minY - this.container.focusY + 4 + this.toolbar.getLabelHeight();
            focusY = this.container.focusY = minY + 4;
            this.container.currentPage.scrollY -= shift;
         }

         if(this.keyboard != null && this.keyboard.enabled) {
            int keyboardTop = (maxY = this.keyboard.remainingScroll()) - AppSettings.scrollbarWidth;
            if(this.container.focusY + this.contentHeight > keyboardTop) {
               int oldFocusY = this.container.focusY;
               focusY = this.container.focusY = keyboardTop - this.contentHeight + this.toolbar.getLabelHeight();
               this.container.currentPage.scrollY += oldFocusY - this.container.focusY;
            }
         }

         focusY -= 2;
         this.item.viewY = AppSettings.max(focusY, minY);
         boolean shrunk = false;

         // Moves the field up, then drops rows until it fits above maxY.
         while(this.item.viewY + this.contentHeight + 7 > maxY) {
            if(this.item.viewY - this.toolbar.getLabelHeight() > minY) {
               --this.item.viewY;
               continue;
            }

            if(this.visibleRows == 1) {
               if(shrunk) {
                  break;
               }

               this.leftPad = this.lineHeight;
               shrunk = true;
            } else {
               --this.visibleRows;
            }

            this.updateRowHeight();
            this.item.viewY = AppSettings.max(focusY, minY);
         }
      } else {
         this.anchorOffset = 0;
      }

      this.item.viewWidth = this.container.availableWidth;
      this.item.availableWidth = this.item.contentWidth = this.item.viewWidth - AppSettings.scrollbarWidth;
      this.updateLayout();
   }

   private void updateRowHeight() {
      if(this.layoutMode == 1 && this.inputBox != null) {
         this.contentHeight = this.lineHeight * this.visibleRows + 5;
      } else {
         this.contentHeight = this.leftPad + 4;
      }

   }

   public final boolean commitPendingKey(boolean force) {
      if(this.pendingKey != -1 && (force || System.currentTimeMillis() - this.lastKeyTime >= holdDelay)) {
         if(this.pendingKey != 10 || this.layoutMode != 0 && this.inputType != 14 && (this.inputConstraints & 255) != TextField.URL) {
            this.textStore.insert(this.caretPos, (char)this.pendingKey);
            this.textChanged = true;
            ++this.caretPos;
            this.updateLayout();
         }

         this.pendingKey = -1;
         this.caretVisible = false;
         this.upperCase = false;
         this.showModeHint = false;
         this.resetPendingState();
         return true;
      } else {
         if((this.caretVisible || this.showModeHint) && System.currentTimeMillis() - this.lastKeyTime >= holdDelay) {
            this.caretVisible = false;
            this.showModeHint = false;
         }

         return false;
      }
   }

   public final void insertString(String text) {
      if(StringUtil.isNotEmpty(text)) {
         this.textStore.insert(this.caretPos, text);
         this.textChanged = true;
         this.caretPos += text.length();
         this.updateLayout();
         this.pendingKey = -1;
         this.caretVisible = false;
         this.upperCase = false;
         this.showModeHint = false;
         this.resetPendingState();
      }

   }

   public final void setTextAndReset(String text) {
      this.setText(text);
      this.refreshText(true);
      this.textChanged = true;
      this.caretToEnd();
      this.updateLayout();
   }

   public final void onPointerDragged(int x, int y) {
      if(!this.disabled) {
         int oldTopRow = this.topRow;
         if(this.layoutMode == 1) {
            if(this.item.dragMode == 2) {
               this.topRow = AppSettings.clamp(this.dragAnchor + (this.lineRanges.length - this.visibleLineCount) * (y - this.item.dragOffset) / (this.contentHeight - this.getVisibleHeight()), 0, this.lineRanges.length - this.visibleLineCount);
            } else if(this.item.dragMode == 0 && y > this.item.offsetY + 8 && AppSettings.abs(y - this.pointerDownY) > 6) {
               this.dragging = true;
               this.topRow = AppSettings.clamp(this.dragAnchor - 2 * (y - this.pointerDownY) / this.rowPitch, 0, this.lineRanges.length - this.visibleLineCount);
            } else {
               if(this.item.dragMode != 0 || y < this.item.offsetY + 8 || y > this.item.offsetY + 8 + this.contentHeight || AppSettings.abs(y - this.pointerDownY) <= this.lineHeight >> 1) {
                  this.item.repaintScreen();
                  return;
               }

               this.dragging = true;
               this.topRow = AppSettings.clamp(this.dragAnchor - 2 * (y - this.pointerDownY) / this.rowPitch, 0, this.lineRanges.length - this.visibleRows);
            }

            if(this.topRow != oldTopRow) {
               this.contentY += (oldTopRow - this.topRow) * this.lineHeight;
            }
         } else if(this.item.dragMode == 0 && y < this.contentBottom) {
            this.item.paintedOnce = false;
            this.selectionDragging = true;
            this.onPointerReleased(x, y);
            this.selectionDragging = true;
         }

         this.item.repaintScreen();
      }
   }

   public final void onPointerReleased(int x, int y) {
      if(!this.disabled) {
         if(y - this.item.viewY < this.contentBottom && this.pointerDownY < this.contentBottom) {
            if(this.standalone && this.dragging) {
               this.item.repaintScreen();
               this.dragging = false;
               return;
            }

            if(!this.dragging) {
               int newPos;
               if(this.layoutMode == 0) {
                  int left = this.item.viewX + 4 + this.leftMargin + this.scrollX;

                  for(newPos = 0; newPos < this.textLength; ++newPos) {
                     Font font;
                     if(this.measureChars(this.textChars, 0, newPos) + (((font = FontSet.fonts[this.getCharFlags(newPos)]) != null?font.charWidth(this.textChars[newPos]):0) >> 1) + left >= x) {
                        break;
                     }
                  }
               } else {
                  int relX = x - this.item.viewX - 4 - this.leftMargin;
                  int relY = y - this.item.viewY - this.item.offsetY - 8;
                  int pos = this.caretPos;

                  for(int row = this.topRow; row < AppSettings.min(this.lineRanges.length, this.topRow + this.visibleRows); ++row) {
                     if(relY >= this.lineHeight * (row - this.topRow) && relY <= this.lineHeight * (row - this.topRow + 1)) {
                        int start = ((int[])this.lineRanges[row])[0];
                        int end = ((int[])this.lineRanges[row])[1];
                        pos = start;
                        boolean found = false;
                        int width = 0;

                        for(int index = pos; index < end; ++index) {
                           width += FontSet.fonts[this.getCharFlags(index)].charWidth(this.textChars[index]);
                           if(relX < width) {
                              pos = index;
                              found = true;
                              break;
                           }
                        }

                        if(!found) {
                           pos = end;
                        }

                        break;
                     }
                  }

                  newPos = pos;
               }

               this.setCaretPos(newPos);
            }

            this.updateLayout();
            this.updateSelectionEnd();
            this.item.repaintScreen();
            this.dragging = false;
            this.selectionDragging = false;
         } else {
            this.dragging = false;
         }
      }
   }

   public final void onPointerPressed(int x, int y) {
      this.dragging = false;
      if(this.pendingKey != -1 && this.commitPendingKey(true)) {
         this.updateLayout();
         this.item.dragMode = -1;
      } else {
         if(x >= this.item.viewX + this.item.contentWidth - 4 && x <= this.item.viewX + this.item.contentWidth - 4 + AppSettings.scrollbarWidth) {
            if(this.layoutMode != 1 || this.visibleLineCount >= this.lineRanges.length) {
               return;
            }

            if(y < this.getTopOffset()) {
               this.item.dragMode = 1;
               this.topRow = AppSettings.max(0, this.topRow - (this.visibleRows - 1));
               App.instance.startKeyRepeat(Integer.MAX_VALUE, true);
               return;
            }

            if(y >= this.getTopOffset() + this.getVisibleHeight()) {
               this.item.dragMode = 3;
               this.topRow = AppSettings.min(this.lineRanges.length - this.visibleLineCount, this.topRow + (this.visibleRows - 1));
               App.instance.startKeyRepeat(Integer.MAX_VALUE, true);
               return;
            }

            this.item.dragMode = 2;
            this.item.dragOffset = y;
         } else {
            this.item.dragMode = 0;
            this.pointerDownY = y;
            if(this.layoutMode == 0) {
               this.dragAnchor = 0;
               return;
            }
         }

         this.dragAnchor = this.topRow;
      }
   }

   public final boolean containsPoint(int x, int y) {
      return x >= this.item.viewX && x <= this.item.viewX + this.item.viewWidth && y >= this.item.viewY && y <= this.item.viewY + this.contentBottom;
   }

   public final int getInputType() {
      return this.inputType;
   }

   public final int getLayoutMode() {
      return this.layoutMode;
   }

   public final boolean isSelectionDragging() {
      return this.selectionDragging;
   }

   // Y offset of the scroll thumb within the field.
   private int getTopOffset() {
      if(this.topRow < 0) {
         return 0;
      } else {
         return 1 + (this.contentHeight - this.getVisibleHeight()) * this.topRow / (this.lineRanges.length - this.visibleLineCount);
      }
   }

   // Height of the scroll thumb.
   private int getVisibleHeight() {
      return AppSettings.max(8, this.contentHeight * this.visibleLineCount / this.lineRanges.length);
   }

   public final int getCaretPos() {
      return this.caretPos;
   }

   public final void updateLayout() {
      this.refreshText(false);
      this.innerWidth = this.item.viewWidth - 10;
      this.leftMargin = 5;
      Font font;
      int marginWidth = ((font = FontSet.fonts[0]) != null?font.charWidth('M'):0) + 2;
      this.wrapWidth = this.innerWidth - this.leftMargin - this.item.viewX - marginWidth - AppSettings.scrollbarWidth;
      this.refreshLines();
      this.setCaretPos(AppSettings.min(this.caretPos, this.textStore.text.length()));
      if(this.layoutMode == 0) {
         this.totalWidth = this.measureChars(this.textChars, 0, this.textLength);
         this.prefixWidth = this.measureChars(this.textChars, 0, this.caretPos);
      }

      this.pendingKeyWidth = this.pendingKey != -1?AppSettings.charWidth(0, (char)this.pendingKey, 1):0;
      this.contentBottom = this.contentHeight + 4;
      if(this.layoutMode == 0) {
         this.scrollX = AppSettings.clamp(this.scrollX, -this.prefixWidth, this.innerWidth - this.leftMargin - marginWidth - this.prefixWidth - this.pendingKeyWidth);
         this.scrollX = AppSettings.max(this.scrollX, AppSettings.min(0, this.innerWidth - this.leftMargin - marginWidth - this.totalWidth));
         int caretX;
         if(this.scrollX < 0 && (caretX = this.prefixWidth + this.scrollX) < marginWidth) {
            this.scrollX = AppSettings.min(this.scrollX + marginWidth, 0);
         }
      } else {
         this.scrollX = 0;
      }

      if(this.pendingKey == -1) {
         this.keyHintShown = false;
      }

      this.toolbar.layout();
   }

   public final void clampCaret() {
      this.setCaretPos(AppSettings.min(this.caretPos, this.textStore.text.length()));
   }

   private void refreshText(boolean force) {
      if(force || this.textChars == null || this.textLength != this.textStore.text.length()) {
         this.textLength = this.textStore.text.length();
         if(this.textChars == null || this.textChars.length < this.textLength) {
            this.textChars = new char[this.textLength];
         }

         // Password fields are shown as asterisks.
         if((this.inputConstraints & TextField.PASSWORD) != 0) {
            int pos = this.textLength;

            while(--pos >= 0) {
               this.textChars[pos] = '*';
            }

            return;
         }

         this.textStore.getChars(0, this.textLength, this.textChars, 0);
      }

   }

   private void refreshLines() {
      if((this.textChanged || this.lineRanges == null) && this.textChars != null) {
         if(this.layoutMode == 0) {
            this.lineRanges = new Object[]{new int[]{0, this.textLength}};
            this.unwrappedLines = new Object[]{new int[]{0, this.textLength}};
         } else {
            this.lineRanges = this.wrapText(this.textChars, 0, this.textLength, 0, this.wrapWidth, this.wrapWidth, false);
            this.unwrappedLines = this.wrapText(this.textChars, 0, this.textLength, -1, this.wrapWidth, this.wrapWidth, false);
         }

         if(this.lineRanges.length == 0) {
            this.lineRanges = new Object[]{new int[]{0, 0}};
         }

         if(this.unwrappedLines.length == 0) {
            this.unwrappedLines = new Object[]{new int[]{0, 0}};
         }

         this.textChanged = false;
      }

      if(this.lineRanges != null) {
         this.visibleLineCount = AppSettings.min(this.lineRanges.length, this.visibleRows);
      }

   }

   private void scrollToCaret(boolean adjustTopRow) {
      int[] caret = this.findCaretLine(true);
      this.contentX = this.item.viewX + 4 + this.leftMargin + caret[0];
      this.contentY = this.item.viewY + this.item.offsetY + 8 + caret[1];
      this.caretLine = caret[2];
      if(adjustTopRow) {
         this.topRow = AppSettings.clamp(this.topRow, this.caretLine - this.visibleLineCount + 1, AppSettings.clamp(this.caretLine, 0, this.lineRanges.length - this.visibleLineCount));
      }

      this.contentY -= this.topRow * this.lineHeight;
   }

   // Returns {x offset, y offset, line, line or -1 if the caret is on no line}.
   private int[] findCaretLine(boolean force) {
      if(force || this.caretCache == null || this.cachedCaretPos != this.caretPos) {
         int x = 0;
         int y = 0;
         int line = 0;
         int found = -1;

         for(int row = 0; this.lineRanges != null && row < this.lineRanges.length; ++row) {
            int start = ((int[])this.lineRanges[row])[0];
            int end = ((int[])this.lineRanges[row])[1];
            if(this.caretPos >= start && this.caretPos <= end) {
               x = this.measureChars(this.textChars, start, this.caretPos - start);
               y = this.lineHeight * row;
               line = row;
               found = row;
               break;
            }
         }

         this.cachedCaretPos = this.caretPos;
         this.caretCache = new int[]{x, y, line, found};
      }

      return this.caretCache;
   }

   private int findVerticalTarget(boolean up) {
      int pos = this.caretPos;
      int caretX = this.contentX - this.item.viewX - 4 - this.leftMargin;
      int start;
      int end;
      if(up && this.caretLine > 0) {
         start = ((int[])this.lineRanges[this.caretLine - 1])[0];
         end = ((int[])this.lineRanges[this.caretLine - 1])[1];
      } else {
         if(up || this.caretLine >= this.lineRanges.length - 1) {
            return pos;
         }

         start = ((int[])this.lineRanges[this.caretLine + 1])[0];
         end = ((int[])this.lineRanges[this.caretLine + 1])[1];
      }

      int target = start;
      if(caretX != 0 && start != end) {
         while(++target < end && this.measureChars(this.textChars, start, target - start) < caretX) {
            ;
         }

         return target;
      }

      return target;
   }

   public final void updateScrollAnimation() {
      boolean settled;
      if(this.scrollAxis == 0) {
         int old = this.item.offsetY;
         this.item.offsetY = App.animateValue(this.item.offsetY, this.targetY, 0, this.item.slideTime, 300L);
         settled = old != this.item.offsetY && this.item.offsetY == 0;
      } else if(this.scrollAxis == 2) {
         int old = this.item.offsetHeight;
         this.item.offsetHeight = App.animateValue(this.item.offsetHeight, -this.contentHeight, 0, this.item.slideTime, 300L);
         settled = old != this.item.offsetHeight && this.item.offsetHeight == 0;
      } else if(this.scrollAxis == 1) {
         int old = this.item.offsetWidth;
         this.item.offsetWidth = App.animateValue(this.item.offsetWidth, this.targetY, 0, this.item.slideTime, 300L);
         if(this.inputType == 3) {
            this.item.offsetX = -this.item.offsetWidth;
         }

         settled = old != this.item.offsetWidth && this.item.offsetWidth == 0;
      } else {
         settled = true;
      }

      if(settled && this.initialScroll) {
         this.scrollToCaret(this.initialScroll);
         this.initialScroll = false;
      }

      if(this.keyboard != null && this.keyboard.enabled) {
         boolean finished;
         if(this.scrollAxis == 0 && 0 == -this.contentHeight - 9 || this.scrollAxis == 1 && 0 == -this.item.viewWidth + this.baseOffsetY) {
            finished = this.keyboard.updateScroll(0, -this.keyboard.getHeight());
         } else {
            finished = this.keyboard.updateScroll(-this.keyboard.getHeight(), 0);
         }

         if(finished) {
            App.instance.keyboardChanged(this);
         }
      }

      if(this.scrollAxis == 0 && this.item.offsetY == 0 && 0 == -this.contentHeight - 9 || this.scrollAxis == 1 && this.item.offsetWidth == 0 && 0 == -this.item.viewWidth + this.baseOffsetY) {
         App.instance.clearHold();
         App.instance.closePage(App.getTopPage());
         App.instance.toolbarChanged(this);
      }

   }

   public final void repaintCaret() {
      int x = this.item.viewX + this.item.offsetX;
      int y = this.item.viewY + this.item.offsetY - markerHeight;
      int height = this.contentHeight + this.item.offsetHeight + markerHeight + 9;
      int width = this.item.viewWidth + this.item.offsetWidth;
      int top = 0;
      if(App.drawOverlay) {
         top = App.topBarHeight;
      }

      if(y < top) {
         height += y;
         y = 0;
      }

      App.instance.repaint(x, y, width, height);
   }

   public final void paint(Graphics g) {
      int x = this.item.viewX + this.item.offsetX;
      int y = this.item.viewY + this.item.offsetY;
      int height = this.contentHeight + this.item.offsetHeight;
      int width = this.item.viewWidth + this.item.offsetWidth;
      this.innerWidth = width - 10;
      if(this.item.blinkTask == null) {
         this.item.blinkTask = new ScheduledTask(33);
         this.item.blinkTask.session = this.item;
         App.timer.schedule(this.item.blinkTask, 100L, 100L);
      }

      DrawUtils.drawRoundedBox(g, x + 3, y + 5, this.innerWidth + 4, height, -1, false);
      int textY = y + 6 + (height - 2 >> 1) - (this.lineHeight >> 1);
      int markerY;
      if(this.iconIndex != -1 && (markerY = this.container.currentPage.getMarkerY(this.iconIndex)) + this.lineHeight <= y + height) {
         textY = markerY;
      }

      if(this.layoutMode == 1 && this.visibleLineCount < this.lineRanges.length) {
         DrawUtils.pushClip(g, x, y + 6, width, height - 2);
         boolean inactive = this.item != App.findInputPage();
         int barTop = y + 6;
         int barWidth = AppSettings.scrollbarWidth;
         int trackTop = barTop + 1;
         int trackBottom = trackTop + (this.contentHeight - 1) - 2;
         int barX = this.item.viewX + this.item.contentWidth - 4;
         if(barWidth != 0) {
            int thumbY;
            if(this.layoutMode == 1) {
               thumbY = this.getTopOffset();
            } else {
               thumbY = this.contentBottom + 1;
            }

            AppSettings.drawFrame(g, barX, barTop + thumbY, barWidth - 1, (this.layoutMode == 1?this.getVisibleHeight() - 2:0) - 2);
            if(inactive) {
               DrawUtils.drawPanel(g, barX, trackTop - 1, barWidth, trackBottom - trackTop + 1, -1677721601, 0);
            }
         }

         DrawUtils.popClip(g);
      }

      DrawUtils.pushClip(g, x + 4 + this.leftMargin, y + 6, this.innerWidth - this.leftMargin + 2, height - 2);
      if(this.pendingKey != -1) {
         g.setColor(32639);
         if(this.layoutMode == 0) {
            g.fillRect(x + 3 + this.leftMargin + this.scrollX + this.prefixWidth, textY, this.pendingKeyWidth + 2, this.lineHeight + 1);
         } else {
            g.fillRect(this.contentX, this.contentY, this.pendingKeyWidth + 2, this.lineHeight + 1);
         }

         char[] pending = new char[]{(char)this.pendingKey};
         g.setColor(0);
         if(this.layoutMode == 0) {
            this.paintChars(g, pending, 0, 1, x + 4 + this.leftMargin + this.scrollX + this.prefixWidth, textY);
         } else {
            this.paintChars(g, pending, 0, 1, this.contentX, this.contentY);
         }

         this.totalWidth += this.pendingKeyWidth;
      }

      g.setColor(0);
      if(this.pendingKeyWidth > 0 && this.caretPos < this.textLength) {
         if(this.layoutMode == 0) {
            this.paintLines(g, this.topRow, this.textChars, 0, this.caretPos, x + 4 + this.leftMargin + this.scrollX, textY, x + 4 + this.leftMargin + this.scrollX);
            this.paintLines(g, this.topRow, this.textChars, this.caretPos, this.textLength - this.caretPos, x + 4 + this.leftMargin + this.scrollX + this.prefixWidth + this.pendingKeyWidth, textY, x + 4 + this.leftMargin + this.scrollX + this.prefixWidth + this.pendingKeyWidth);
         } else {
            this.paintLines(g, this.topRow, this.textChars, 0, this.caretPos, x + 4 + this.leftMargin, y + 8, x + 4 + this.leftMargin);
            this.paintLines(g, this.topRow, this.textChars, this.caretPos, this.textLength - this.caretPos, this.contentX + this.pendingKeyWidth, this.contentY, x + 4 + this.leftMargin);
         }
      } else {
         if(this.selectionRange != null) {
            int selStart = this.selectionRange[0];
            int selEnd = this.selectionRange[1];
            boolean reversed = false;
            if(selStart > selEnd) {
               int swap = selStart;
               selStart = selEnd;
               selEnd = swap;
               reversed = true;
            }

            if(selStart >= 0 && selEnd >= 0 && selEnd - selStart > 0) {
               int top;
               if(this.layoutMode == 0) {
                  top = textY;
               } else {
                  top = y + 8;
               }

               int left = x + 4 + this.leftMargin + this.scrollX;
               int row = 0;

               for(int line = this.topRow; line < this.lineRanges.length && row < this.visibleRows; ++line) {
                  int lineStart = ((int[])this.lineRanges[line])[0];
                  int lineLast = ((int[])this.lineRanges[line])[1];
                  if(--lineLast < selStart) {
                     ++row;
                  } else {
                     if(lineStart > selEnd) {
                        break;
                     }

                     int boxX = left + (line == this.caretLine && !this.item.paintedOnce && reversed?1:0);
                     int boxWidth = this.measureChars(this.textChars, lineStart, lineLast - lineStart + 1) - (line == this.caretLine && !this.item.paintedOnce && reversed?1:0);
                     int before = 0;
                     if(selStart >= lineStart && selStart <= lineLast) {
                        before = this.measureChars(this.textChars, lineStart, selStart - lineStart);
                     }

                     int fromX = boxX + before;
                     int fromWidth = boxWidth - before;
                     int after = 0;
                     if(selEnd >= lineStart && selEnd <= lineLast) {
                        after = this.measureChars(this.textChars, selEnd, lineLast - selEnd + 1);
                     }

                     DrawUtils.fillColorRect(g, fromX, top + this.lineHeight * row, fromWidth - after, this.lineHeight + 1, 61030);
                     ++row;
                  }
               }
            }

            g.setColor(0);
         }

         if(this.layoutMode == 0) {
            this.paintLines(g, this.topRow, this.textChars, 0, this.textLength, x + 4 + this.leftMargin + this.scrollX, textY, x + 4 + this.leftMargin + this.scrollX);
         } else {
            this.paintLines(g, this.topRow, this.textChars, 0, this.textLength, x + 4 + this.leftMargin, y + 8, x + 4 + this.leftMargin);
         }
      }

      if(!this.item.paintedOnce && !this.disabled) {
         g.setColor(0);
         if(this.layoutMode == 0) {
            g.drawLine(x + 4 + this.leftMargin + this.scrollX + this.prefixWidth, textY, x + 4 + this.leftMargin + this.scrollX + this.prefixWidth, textY - 1 + this.lineHeight);
         } else {
            g.drawLine(this.contentX, this.contentY, this.contentX, this.contentY - 1 + this.lineHeight);
         }
      }

      DrawUtils.popClip(g);
      if(this.keyboard != null && this.keyboard.enabled) {
         this.keyboard.paint(g);
      }

      if(this.richText && this.toolbar != null && this.toolbar.enabled) {
         this.toolbar.paint(g);
      }

   }

   public final int paintHint(Graphics g) {
      markerHeight = 0;
      int hintY = Integer.MAX_VALUE;
      int y = this.item.viewY + this.item.offsetY + 5;
      int right = this.item.viewWidth - 3;
      if(this.pendingKey != -1 || this.caretVisible || this.showModeHint) {
         if(y - AppSettings.fontLineHeight(0, 1) <= (App.drawOverlay?App.topBarHeight:0)) {
            right = AppSettings.min(right, App.displayWidth);
         }

         boolean showCase = true;
         if(this.showModeHint) {
            String modeName = AppSettings.localizedString(229 + AppSettings.inputMode);
            this.pendingLength = modeName.length();
            if(this.pendingChars == null || this.pendingChars.length < this.pendingLength) {
               this.pendingChars = null;
               this.pendingChars = new char[this.pendingLength];
            }

            modeName.getChars(0, this.pendingLength, this.pendingChars, 0);
            this.highlightIndex = Integer.MAX_VALUE;
            if(AppSettings.inputMode == 4) {
               showCase = false;
            }
         }

         if(this.pendingChars != null && this.pendingLength > 0 && this.highlightIndex != -1) {
            int pos = this.pendingLength;

            while(--pos >= 0) {
               if(this.pendingChars[pos] == '\n') {
                  this.pendingChars[pos] = '\u00b6';
               }
            }

            right = paintInputRow(g, this.pendingChars, 0, this.pendingLength, right, y, this.highlightIndex);
            hintY = y;
         }

         if(this.caretVisible && showCase) {
            if(AppSettings.inputMode != 4) {
               int row;
               for(row = keyMap.length - 1; row > 0 && keyMap[row][0] != '2'; --row) {
                  ;
               }

               char first = row > 0 && keyMap[row].length > 1?keyMap[row][1]:' ';
               char second = row > 0 && keyMap[row].length > 2?keyMap[row][2]:' ';
               this.prefixLength = 2;
               if(this.prefixChars == null || this.prefixChars.length < this.prefixLength) {
                  this.prefixChars = null;
                  this.prefixChars = new char[this.prefixLength];
               }

               this.prefixChars[0] = !this.upperCase && !this.upperLocked?first:StringUtil.toUpperChar(first);
               this.prefixChars[1] = this.upperLocked?StringUtil.toUpperChar(second):second;
            } else {
               String label = AppSettings.localizedString(233);
               this.prefixLength = label.length();
               if(this.prefixChars == null || this.prefixChars.length < this.prefixLength) {
                  this.prefixChars = null;
                  this.prefixChars = new char[this.prefixLength];
               }

               label.getChars(0, label.length(), this.prefixChars, 0);
            }

            paintInputRow(g, this.prefixChars, 0, this.prefixLength, right, y, -1);
            hintY = y;
         }
      }

      if(this.fontSet != null && this.insertLength > 0 && App.getInputPage() == this.item) {
         int padding = AppSettings.stringWidth(0, "");
         int textWidth = AppSettings.defaultCharsWidth(0, this.insertChars, 0, this.insertLength, 1);
         int left = this.item.viewX + this.item.offsetX;
         if(this.toolbar != null && this.toolbar.enabled) {
            y = this.toolbar.getLabelY();
         }

         if(y - AppSettings.fontLineHeight(0, 1) <= (App.drawOverlay?App.topBarHeight:0)) {
            left = AppSettings.max(left, 0);
         }

         paintInputRow(g, this.insertChars, 0, this.insertLength, left + 6 + textWidth + padding, y, -1);
      }

      return hintY;
   }

   public final void setInsertText(String text) {
      this.insertLength = text.length();
      if(this.insertChars == null || this.insertChars.length < this.insertLength) {
         this.insertChars = null;
         this.insertChars = new char[this.insertLength];
      }

      text.getChars(0, this.insertLength, this.insertChars, 0);
   }

   // Draws a boxed row of characters ending at the given right edge; returns the new right edge.
   private static int paintInputRow(Graphics g, char[] chars, int offset, int length, int right, int baseline, int highlight) {
      int padding = AppSettings.stringWidth(0, "");
      int textWidth = AppSettings.defaultCharsWidth(0, chars, 0, length, 1);
      int textX;
      if((textX = right - padding - textWidth) < 0) {
         textX = padding;
      }

      int boxX = textX - padding;
      int boxWidth = textWidth + (padding << 1);
      markerHeight = AppSettings.fontLineHeight(0, 1) + 2;
      int boxY = AppSettings.max(baseline + 1 - markerHeight, 2);
      DrawUtils.drawFramedBox(g, boxX, boxY - 1, boxWidth, markerHeight, false);
      if(highlight != -1 && highlight < length) {
         int charWidth = AppSettings.defaultCharsWidth(0, chars, highlight, 1, 1);
         DrawUtils.fillColorRect(g, textX + (highlight > 0?AppSettings.defaultCharsWidth(0, chars, 0, highlight, 1):0), boxY, charWidth, AppSettings.fontLineHeight(0, 1), 3896790);
      }

      g.setColor(16777215);
      DrawUtils.drawChars(g, 0, chars, 0, length, textX, boxY, Graphics.HCENTER);
      return textX - (padding << 1);
   }

   public final void onKeyEvent(int keyCode, int repeatCount, String text, boolean direct) {
      if(this.disabled) {
         return;
      }

      if(keyMap == null) {
         return;
      }

      if(keyCode != -6 && keyCode != -7) {
         if(keyCode == -11 && AppSettings.keypadType == 2) {
            keyCode = 49;
         }

         boolean repeated = this.pendingKey != -1 && this.lastKey == keyCode && System.currentTimeMillis() - this.lastKeyTime < holdDelay;
         boolean committed = false;
         if(this.pendingKey != -1 && !repeated) {
            committed = this.commitPendingKey(true);
         }

         this.pendingLength = 0;
         this.highlightIndex = -1;
         switch(keyCode) {
         case -8:
            if(this.selectionRange != null) {
               this.deleteSelection();
               break;
            }

            this.deleteBackward();
            break;
         case -5:
            this.item.blinkTask = null;
            if(!committed) {
               App.instance.closePage(this.item);
               this.keyboard = null;
               App.instance.keyboardChanged(null);
               if(this.fontSet != null) {
                  this.fontSet.release();
               }

               if(this.standalone && this.inputBox != null) {
                  this.syncClipboard();
                  if(this.inputType == 6) {
                     return;
                  }

                  if(this.richText) {
                     SpanList content = this.getRichContent();
                     this.item.parent.currentPage.setRichContent(content.copy());
                     Page page = this.item.parent.currentPage;
                     StringBuffer buffer = new StringBuffer();
                     SpanWriter.write(buffer, content);
                     page.submit(buffer.toString(), false);
                  } else if(!this.richText) {
                     this.item.parent.currentPage.clearRichContent();
                     Page page = this.item.parent.currentPage;
                     page.submit(this.textStore.toString(), false);
                  } else {
                     Page page = this.item.parent.currentPage;
                     page.submit(this.textStore.toString(), false);
                  }
               }
            }

            this.clearSelection();
            if(AppSettings.inputMode <= 3) {
               savedInputMode = AppSettings.inputMode;
            }
            break;
         case 1:
            if(!committed) {
               if(this.layoutMode == 1) {
                  this.moveCaret(1);
                  break;
               }

               this.caretPos = 0;
            }
            break;
         case 2:
            this.moveCaret(2);
            break;
         case 5:
            if(this.selectionRange != null) {
               if(this.hasSelection) {
                  this.moveCaret(5);
                  break;
               }

               this.setCaretPos(((int[])this.lineRanges[this.lineRanges.length - 1])[1]);
               break;
            }

            if(!committed) {
               this.moveCaret(5);
            }
            break;
         case 6:
            if(!committed) {
               if(this.layoutMode == 1) {
                  this.moveCaret(6);
                  break;
               }

               this.caretPos = AppSettings.max(0, this.textStore.text.length());
            }
            break;
         default:
            if((keyCode < 48 || keyCode > 57) && keyCode != 35 && keyCode != 42 || text != null) {
               direct = true;
            }

            int mapped = !direct && !App.instance.nativeInput?mapKeyCode(keyCode, this.pendingKey, repeatCount > 0):keyCode;
            if(!direct && keyCode == 42 && mapped == -1) {
               BrowserSession.navigateTo(AppSettings.menuKey(53462), null, "");
               break;
            }

            if(!direct && AppSettings.inputMode == 4 && (keyCode == 35 && mapped == 35 || keyCode == 42 && mapped == 42)) {
               mapped = -1;
            }

            if(keyCode != 27 && (keyCode == 10 || mapped != -1)) {
               boolean commitNow = !(text == null && (keyCode != mapped || !direct && !App.instance.nativeInput));
               boolean upper;
               if(upper = this.upperCase || this.upperLocked) {
                  mapped = StringUtil.toUpperChar((char)mapped);
               }

               if(this.selectionRange != null) {
                  this.deleteSelection();
               }

               if(mapped != 8 && mapped != 127) {
                  this.pendingKey = (char)mapped;
                  int row;
                  if(text != null) {
                     this.insertString(text);
                     row = 0;
                  } else if(commitNow) {
                     this.commitPendingKey(true);
                     row = 0;
                  } else {
                     row = keyMap.length - 1;
                  }

                  // Keys with a single character are committed at once.
                  while(row > 0) {
                     if(keyMap[row][0] != (char)keyCode) {
                        --row;
                        continue;
                     }

                     if(keyMap[row].length <= 2) {
                        this.commitPendingKey(true);
                     }
                     break;
                  }

                  if(AppSettings.showKeyPreview && keyMap[row].length > 1) {
                     this.pendingLength = keyMap[row].length - 1;
                     if(this.pendingChars == null || this.pendingChars.length < this.pendingLength) {
                        this.pendingChars = null;
                        this.pendingChars = new char[this.pendingLength];
                     }

                     System.arraycopy(keyMap[row], 1, this.pendingChars, 0, this.pendingLength);
                     if(upper) {
                        StringUtil.toUpperChars(this.pendingChars);
                     }

                     for(int index = 0; index < this.pendingLength; ++index) {
                        if(this.pendingChars[index] == this.pendingKey) {
                           this.highlightIndex = index;
                        }
                     }
                  }
                  break;
               }

               this.deleteBackward();
               this.touchActive = false;
               break;
            }

            if(repeatCount == 0) {
               this.toggleCase();
               break;
            }

            if(repeatCount > 1 && repeatCount < 10) {
               this.showModeHint = true;
               this.caretVisible = false;
               break;
            }

            if(repeatCount == 10) {
               while(!AppSettings.isSectionEnabled(AppSettings.inputMode = (AppSettings.inputMode + 1) % 5)) {
                  ;
               }

               this.showModeHint = true;
               this.toggleCase();
               this.caretVisible = false;
               this.toggleCase();
               BrowserSession.navigateTo(AppSettings.overlayKey(12362 + AppSettings.inputMode), null, null);
            }
            break;
         }

         this.onInputChanged(keyCode);
      }
   }

   public final void onInputChanged(int keyCode) {
      this.resetPendingState();
      this.updateLayout();
      this.updateSelectionEnd();
      this.lastKeyTime = System.currentTimeMillis();
      this.lastKey = keyCode;
      if(!this.caretVisible) {
         this.touchActive = false;
      }

   }

   public final void closeEditor() {
      App.instance.closePage(this.item);
      this.keyboard = null;
      App.instance.keyboardChanged(null);
      this.syncClipboard();
      this.container.currentPage.editing = false;
      Page page = this.container.currentPage;
      page.submit(this.textStore.toString(), false);
   }

   private void deleteBackward() {
      if(this.textStore.text.length() > 0 && this.caretPos > 0) {
         this.textStore.deleteCharAt(--this.caretPos);
         this.refreshText(true);
         this.textChanged = true;
         this.setCaretPos(this.caretPos);
      }

   }

   private void toggleCase() {
      if(this.upperCase) {
         this.upperLocked = true;
         this.upperCase = false;
      } else if(this.upperLocked) {
         this.upperLocked = false;
         this.upperCase = false;
      } else {
         this.upperCase = true;
      }

      this.caretVisible = true;
      this.touchActive = true;
      this.resetPending = false;
   }

   public final boolean isUpperCase() {
      return this.upperCase;
   }

   public final boolean isUpperLocked() {
      return this.upperLocked;
   }

   public final void setCaretPos(int pos) {
      if(pos >= 0) {
         this.refreshLines();
         this.caretPos = pos;
         if(this.lineRanges != null && this.lineRanges.length > 0) {
            this.caretPos = AppSettings.max(((int[])this.lineRanges[0])[0], this.caretPos);
            this.caretPos = AppSettings.min(((int[])this.lineRanges[this.lineRanges.length - 1])[1], this.caretPos);
            this.scrollToCaret(true);
         }
      }
   }

   private void moveCaret(int direction) {
      int oldPos = this.caretPos;
      switch(direction) {
      case 1:
         this.caretPos = AppSettings.max(((int[])this.lineRanges[0])[0], this.findVerticalTarget(true));
         if(this.caretPos == oldPos) {
            this.caretPos = this.caretPos != 0?0:AppSettings.max(0, this.textStore.text.length());
         }
         break;
      case 2:
         if(this.caretPos > 0) {
            --this.caretPos;
         }

         if(this.findCaretLine(false)[3] == -1 && this.caretLine > 0) {
            this.caretPos = ((int[])this.lineRanges[this.caretLine - 1])[1];
         }
         break;
      case 5:
         if(this.caretPos < this.textStore.text.length()) {
            ++this.caretPos;
         }

         if(this.findCaretLine(false)[3] == -1 && this.caretLine < this.lineRanges.length - 1) {
            this.caretPos = ((int[])this.lineRanges[this.caretLine + 1])[0];
         }
         break;
      case 6:
         this.caretPos = AppSettings.min(((int[])this.lineRanges[this.lineRanges.length - 1])[1], this.findVerticalTarget(false));
         if(this.caretPos == oldPos) {
            this.caretPos = this.caretPos == this.textStore.text.length()?0:AppSettings.max(0, this.textStore.text.length());
         }
         break;
      default:
         return;
      }

   }

   public final void clearText() {
      this.setText("");
      this.refreshText(true);
      this.textChanged = true;
      this.setCaretPos(0);
      this.clearSelection();
   }

   private void deleteSelection() {
      if(this.selectionRange != null) {
         int start = this.selectionRange[0];
         int end = this.selectionRange[1];
         if(start > end) {
            int swap = start;
            start = end;
            end = swap;
         }

         if(start >= 0 && end >= 0 && end - start > 0) {
            this.textStore = this.textStore.delete(start, end);
            this.refreshText(true);
            this.textChanged = true;
            this.setCaretPos(start);
         }

         this.clearSelection();
      }

   }

   public final void insertAtCaret(String text) {
      if(this.canInsert(text)) {
         this.deleteSelection();
         this.textStore.insert(this.caretPos, text);
         this.textChanged = true;
         this.updateLayout();
         this.setCaretPos(this.caretPos + text.length());
         this.clearSelection();
      }

   }

   public final void copySelection(boolean cut) {
      if(this.selectionRange != null) {
         int start = this.selectionRange[0];
         int end = this.selectionRange[1];
         if(start > end) {
            int swap = start;
            start = end;
            end = swap;
         }

         if(start >= 0 && end >= 0 && end - start > 0) {
            InputBox.clipboard = this.textStore.toString().substring(start, end);
         }

         if(cut) {
            this.deleteSelection();
         } else {
            this.clearSelection();
         }

      }
   }

   public final void copyAll() {
      InputBox.clipboard = this.textStore.toString();
      this.clearSelection();
   }

   public final int[] getSelectionRange() {
      return this.selectionRange;
   }

   public final int getSelectionStart() {
      return this.selectionRange != null?this.selectionRange[0]:this.caretPos;
   }

   public final int getSelectionEnd() {
      return this.selectionRange != null?this.selectionRange[1]:this.caretPos;
   }

   public final void setSelection(int start, int end) {
      this.selectionRange = new int[]{start, end};
      this.hasSelection = true;
   }

   public final void selectAll() {
      this.selectionRange = new int[]{this.caretPos, this.caretPos};
      this.hasSelection = true;
   }

   private void updateSelectionEnd() {
      if(this.selectionRange != null && this.caretPos != -1 && this.hasSelection) {
         if(this.hasSelection) {
            this.selectionRange[1] = this.caretPos;
         }
      } else {
         this.clearSelection();
      }

   }

   public final void clearSelection() {
      this.selectionRange = null;
      this.hasSelection = false;
      this.updateLayout();
   }

   public final boolean hasSelectionFlag() {
      return this.hasSelection;
   }

   public final boolean isSelectionNonEmpty() {
      return this.selectionRange != null && this.selectionRange[0] != this.selectionRange[1];
   }

   public final boolean hasText() {
      return this.textStore.text.length() > 0;
   }

   public final boolean canInsert(String text) {
      return this.caretPos != -1 && StringUtil.isNotEmpty(text);
   }

   public final boolean isStandalone() {
      return this.standalone;
   }

   public final boolean isDisabled() {
      return this.disabled;
   }

   // Paints chars[offset, offset + length) over the visible lines; lines after the first start at nextX.
   private void paintLines(Graphics g, int firstRow, char[] chars, int offset, int length, int firstX, int y, int nextX) {
      int row = 0;

      for(int line = firstRow; line < this.lineRanges.length && row < this.visibleRows; ++line) {
         int start = ((int[])this.lineRanges[line])[0];
         int end;
         if((end = AppSettings.min(((int[])this.lineRanges[line])[1], offset + length)) >= offset) {
            if(start > offset + length) {
               return;
            }

            if(offset != end) {
               if(start < offset && end > offset) {
                  start = offset;
               }

               if(row > 0) {
                  firstX = nextX;
               }

               this.paintChars(g, chars, start, end - start, firstX, y + this.lineHeight * row);
            }

            ++row;
         }
      }

   }

   public static void setModeFour() {
      AppSettings.inputMode = 4;
      if(AppSettings.keypadType != 15) {
         AppSettings.keypadType = 3;
      }

      reloadKeyMap();
   }

   public static void setModeThree() {
      AppSettings.inputMode = 3;
      AppSettings.keypadType = AppSettings.keyMode;
      reloadKeyMap();
   }

   public static void setModeTwo() {
      AppSettings.inputMode = 2;
      AppSettings.keypadType = AppSettings.keyMode;
      reloadKeyMap();
   }

   public static void setModeOne() {
      AppSettings.inputMode = 1;
      AppSettings.keypadType = AppSettings.keyMode;
      reloadKeyMap();
   }

   public static void setModeZero() {
      AppSettings.inputMode = 0;
      AppSettings.keypadType = AppSettings.keyMode;
      reloadKeyMap();
   }

   public static void reloadKeyMap() {
      try {
         synchronized(App.instance) {
            keyMap = buildKeyMap("", null);
         }
      } catch (Exception e) {
         // A map with no keys: no multi-tap, but OK, delete, the arrows and typed or on-screen keys still reach the editor.
         keyMap = new char[1][1];
      }

   }

   // Source layout: a type char, an entry count, then entries prefixed by their length minus one.
   private static char[][] buildKeyMap(String source, char[][] parent) {
      char[][] base;
      switch(source.charAt(0)) {
      case '\u0001': {
         StringBuffer buffer = new StringBuffer("");
         String layout;
         switch(AppSettings.inputMode) {
         case 1:
            layout = buffer.append("").toString();
            break;
         case 2:
            layout = buffer.append("").toString();
            break;
         case 3:
            layout = buffer.append("").toString();
            break;
         case 4:
            layout = "";
            break;
         default:
            layout = buffer.append("").toString();
            break;
         }

         base = buildKeyMap(layout, null);
         break;
      }
      case '\u0002':
         (base = new char[1][1])[0][0] = '\u0001';
         break;
      case '\u0003': {
         (base = new char[25][])[0] = new char[1];
         base[0][0] = '\u0001';
         String pairs = StringUtil.concat("", "".toLowerCase());

         for(int i = 1; i <= 24; ++i) {
            base[i] = new char[3];
            base[i][0] = base[i][1] = pairs.charAt(2 * (i - 1));
            base[i][2] = pairs.charAt(2 * (i - 1) + 1);
         }
         break;
      }
      default:
         base = new char[1][1];
         break;
      }

      char count;
      char[][] result = new char[(count = source.charAt(1)) + base.length][];
      System.arraycopy(base, 0, result, 0, base.length);
      int pos = 2;

      for(int i = 0; i < count; ++i) {
         int entryLength = source.charAt(pos++) + 1;
         result[base.length + i] = new char[entryLength];
         source.getChars(pos, pos + entryLength, result[base.length + i], 0);
         pos += entryLength;
      }

      return result;
   }

   public final void updateScrollState() {
      if(this.toolbar != null) {
         if(this.toolbar.enabled && this.toolbar.active) {
            this.toolbar.collapse();
         } else {
            this.toolbar.expand();
         }
      }

      this.item.slideTime = (int)System.currentTimeMillis();
   }

   public final SpanList getRichContent() {
      return this.textStore.spans;
   }

   public final boolean isCaretBold() {
      return this.isBoldAt(this.caretPos);
   }

   private boolean isBoldAt(int pos) {
      TextBuffer store = this.textStore;
      Object[] found = store.spans.getSpans(pos, pos, StyleSpan.TYPE);

      for(int i = 0; i < found.length; ++i) {
         if(found[i] instanceof StyleSpan && ((StyleSpan)found[i]).getStyle() == Font.STYLE_BOLD) {
            int start = store.spans.getSpanStart(found[i]);
            if(pos == start) {
               return store.spans.coversStart(found[i], start);
            }

            return true;
         }
      }

      return false;
   }

   public final boolean isCaretItalic() {
      return this.textStore.isItalic(this.caretPos);
   }

   public final boolean isCaretUnderlined() {
      return this.textStore.isUnderline(this.caretPos);
   }

   public final boolean isCaretStrikethrough() {
      return this.textStore.isStrikethrough(this.caretPos);
   }

   public final int getMarkerValue() {
      TextBuffer store = this.textStore;
      Object[] found = store.spans.getSpans(0, store.text.length(), ValueSpan.TYPE);

      for(int i = 0; i < found.length; ++i) {
         if(found[i] instanceof ValueSpan) {
            return ((ValueSpan)found[i]).getValue();
         }
      }

      return 0;
   }

   // Index into FontSet.fonts for the character at pos.
   private int getCharFlags(int pos) {
      int flags = 0;
      if(this.isBoldAt(pos)) {
         flags = Font.STYLE_BOLD;
      }

      if(this.textStore.isItalic(pos)) {
         flags |= Font.STYLE_ITALIC;
      }

      if(this.textStore.isUnderline(pos)) {
         flags |= Font.STYLE_UNDERLINED;
      }

      if(this.textStore.isStrikethrough(pos)) {
         flags |= Font.STYLE_UNDERLINED;
      }

      return flags;
   }

   public final int getCharBackground() {
      return this.textStore.getBackgroundColor(this.caretPos);
   }

   public final int getCharForeground() {
      return this.textStore.getColor(this.caretPos);
   }

   private void paintChars(Graphics g, char[] chars, int offset, int length, int x, int y) {
      for(int i = offset; i < offset + length; ++i) {
         Font font;
         int charWidth = (font = FontSet.fonts[this.getCharFlags(i)]).charWidth(chars[i]);
         int background;
         if((background = this.textStore.getBackgroundColor(i)) != -1) {
            g.setColor(background);
            g.fillRect(x, y, charWidth, font.getHeight());
         }

         g.setColor(this.textStore.getColor(i));
         g.setFont(font);
         g.drawChar(chars[i], x, y, Graphics.TOP | Graphics.LEFT);
         x += charWidth;
      }

   }

   private int measureChars(char[] chars, int offset, int length) {
      int width = 0;

      for(int i = offset; i < offset + length; ++i) {
         Font font;
         if((font = FontSet.fonts[this.getCharFlags(i)]) != null) {
            width += font.charWidth(chars[i]);
         }
      }

      return width;
   }
}
