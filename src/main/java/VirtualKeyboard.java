import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VirtualKeyboard extends AbstractMenuView {
    private static Image[] keyIcons = new Image[7];

    public VirtualKeyboard(TextEditor host) {
      this.host = host;
      this.itemBounds = new int[4];
      this.selectedIndex = -1;
      this.keyPopup = null;
      updateBounds();

      if (latinRows == null || cyrillicRows == null ||
        accentRows == null || numberRows == null || symbolRows == null) {

        AppSettings.keyMapState = 0;
        String defaultKeyMap =
          "[VKEY2]\n" +
          "[L]\n" +
          "qE1MwE2MeE3MrE4MtE5MyE6MuE7MiE8MoE9MpE0M\n" +
          "aE!MsE@MdE#MfE$MgE%MhE&MjE*MkE=MlE\\M;E:M\n" +
          "SMzE_MxE\"McE'MvE(MbE)MnE-MmE+MBM\n" +
          "CMNM M,E<M.E>M/E?MRM\n" +
          "[C]\n" +
          "\u0439E1M\u0446E2M\u0443E3M\u043aE4M\u0435E5M\u043dE6M\u0433E7M\u0448E8M\u0449E9M\u0437E0M\u0445M\n" +
          "\u0444M\u044bM\u0432M\u0430M\u043fM\u0440M\u043eM\u043bM\u0434M\u0436M\u044dM\n" +
          "SM\u044fM\u0447M\u0441M\u043cM\u0438M\u0442M\u044cM\u0431M\u044eMBM\n" +
          "LMNM M,M.M\u0451M\u044aMRM\n" +
          "[N]\n" +
          "1M2M3M4M5M6M7M8M9M0M\n" +
          "(M)M+M*M=M&M_M-M'M/M\n" +
          "YM\"M@M?M!M;M:M,MBM\n" +
          "LMNM M%M#MRM\n" +
          "[Y]\n" +
          "\u00a7M$M\u00a3M\u00e2M\u00a5M\u00a4M<M>M[M]M\n" +
          "{M}M^M\\M~M\u00aeM\u00a9M\u00a6M|M\n" +
          "YM:)M;)M:(M:'(M:oM:PM:$MBM\n" +
          "LMNM M%)M:!MRM\n" +
          "[/VKEY2]";
        loadKeyMap(AppSettings.newReader(new ByteArrayInputStream(AppSettings.toUtf8(defaultKeyMap))));
      }

      refreshKeyMap(this);
      this.scrollOffset = -this.height;
    }

    public final void updateBounds() {
      this.itemWidth = 0;
      this.width = App.displayWidth;
      this.top = App.displayHeight >> 1;
      this.height = (App.displayHeight - App.barHeight) - this.top;

      if (this.itemBounds[1] != this.top || this.itemBounds[2] != this.width || this.itemBounds[3] != this.height) {
        this.items = null;
        this.itemBounds[0] = 0;
        this.itemBounds[1] = this.top;
        this.itemBounds[2] = this.width;
        this.itemBounds[3] = this.height;
      }
    }

    protected final boolean isSeparator(String[][] components, int rowIndex) {
      char key = firstCharAt(components, rowIndex);
      return key <= 31;
    }

    protected final boolean isDoubleSpan(String[][] components, int rowIndex) {
      char key = firstCharAt(components, rowIndex);
      return key == ' ';
    }

    public final void paint(Graphics g) {
      if (!this.visible && this.scrollOffset == 0) {
        this.visible = true;
        App.instance.keyboardChanged(this.host);
      } else {
        updateBounds();
        onModeChanged(this.currentMode);

        int originX = 0;
        int originY = this.top - this.scrollOffset;
        int visibleHeight = this.height;
        int keyboardWidth = this.width;
        DrawUtils.pushClip(g, originX, originY, keyboardWidth, visibleHeight);
        g.setColor(4210752);
        DrawUtils.drawNineSlice(g, DrawUtils.iconRight, originX, originY, keyboardWidth, visibleHeight + 1);
        g.drawLine(originX, originY + 1, originX + keyboardWidth, originY + 1);

        for (int keyIndex = 0; keyIndex < this.items.size(); ++keyIndex) {
          Object[] item = (Object[]) this.items.elementAt(keyIndex);
          int[] bounds = (int[]) item[0];
          int keyX = bounds[0];
          int keyY = bounds[1] - this.scrollOffset;
          int keyWidth = bounds[2];
          int keyHeight = bounds[3];
          String[] labels = (String[]) item[1];
          char primary = firstChar(labels[0]);
          char secondary = this.currentMode != 1 && labels.length > 1 ? firstChar(labels[1]) : '\uffff';
          boolean specialKey = true;
          String label = null;
          String subLabel = null;
          Image icon = null;
          boolean highlighted = false;
          boolean shiftKeyActive = false;
          if (primary == ' ') {
            icon = keyIcons[1];
            specialKey = false;
          } else if (primary == 27) {
            icon = keyIcons[2];
          } else if (primary == '\b') {
            icon = keyIcons[4];
          } else if (primary == 15) {
            icon = keyIcons[0];
          } else if (primary == 14) {
            icon = keyIcons[0];
          } else if (primary == 30) {
            icon = keyIcons[6];
          } else if (primary == 31) {
            icon = keyIcons[2];
          } else if (primary == 16) {
            label = "\u00e5\u00e9";
          } else if (primary == '\n') {
            if (this.host.getLayoutMode() == 0 || this.host.getInputType() == 14) {
              label = AppSettings.localizedString(0);
            } else {
              icon = keyIcons[5];
            }
          } else {
            if ((this.host.isUpperCase() || this.host.isUpperLocked()) && primary != '\uffff') {
              primary = StringUtil.toUpperChar(primary);
              if (secondary != '\uffff') {
                secondary = StringUtil.toUpperChar(secondary);
              }
            }

            if (primary != '\uffff') {
              label = String.valueOf(primary);
            } else {
              label = labels[0];
            }

            if (secondary != '\uffff' && this.currentMode != 1) {
              subLabel = String.valueOf(secondary);
            } else if (this.currentMode != 1) {
              if (labels.length > 1) {
                subLabel = labels[1];
              } else {
                subLabel = null;
              }
            }

            specialKey = false;
          }

          int mainFont = 1;
          int subFont = 0;
          int textColor = 16777215;
          int subTextColor = 8421504;
          boolean upperCase = this.host.isUpperCase() || this.host.isUpperLocked();
          if (this.selectedIndex == keyIndex || (shiftKeyActive = primary == 27 && upperCase) || primary == 16 && this.currentMode == 2 || primary == 31 && this.currentMode == 4 || primary == 30 && (this.currentMode == 3 || this.currentMode == 4)) {
            highlighted = true;
            if (shiftKeyActive && this.host.isUpperLocked()) {
              icon = keyIcons[3];
            }

            if (this.shiftHeld && labels.length > 1 && labels[1].length() > 0) {
              mainFont = 0;
              subFont = 1;
              textColor = 8421504;
              subTextColor = 16777215;
            }

            if (AppSettings.showPopups && primary > 31) {
              this.keyPopup = new Object[5];
              this.keyPopup[0] = new Integer(bounds[0]);
              this.keyPopup[1] = new Integer(bounds[1]);
              this.keyPopup[2] = new Integer(bounds[2]);
              this.keyPopup[3] = new Integer(bounds[3]);
              if (icon != null) {
                this.keyPopup[4] = icon;
              } else {
                String popupText;
                if (this.shiftHeld && labels.length > 1 && labels[1].length() > 0) {
                  popupText = upperCase ? StringUtil.toUpperCaseString(labels[1]) : labels[1];
                } else {
                  popupText = upperCase ? StringUtil.toUpperCaseString(labels[0]) : labels[0];
                }

                this.keyPopup[4] = popupText;
              }
            }
          }

          int fillColor;
          int borderColor;
          if (specialKey) {
            fillColor = 9211020;
            borderColor = 4342338;
          } else {
            fillColor = 5921370;
            borderColor = 0;
          }

          if (AppSettings.trackPage) {
            DrawUtils.fillGradient(g, null, keyX + 1, keyY + 2, keyWidth - 1, keyHeight - 2, fillColor, borderColor, 0);
            g.setColor(3158064);
            g.drawLine(keyX + 2, keyY, keyX + 2 + keyWidth - 4, keyY);
            g.drawLine(keyX, keyY + 2, keyX, keyY + 2 + keyHeight - 5);
            g.drawLine(keyX + 2, keyY + keyHeight - 1, keyX + 2 + keyWidth - 4, keyY + keyHeight - 1);
            g.drawLine(keyX + keyWidth, keyY + 2, keyX + keyWidth, keyY + 2 + keyHeight - 5);
            g.setColor(5526612);
            g.drawLine(keyX + 1, keyY, keyX + 1, keyY);
            g.drawLine(keyX, keyY + 1, keyX, keyY + 1);
            g.setColor(4802889);
            g.drawLine(keyX + 1, keyY + 1, keyX + 1, keyY + 1);
            g.drawLine(keyX + keyWidth - 1, keyY + 1, keyX + keyWidth - 1, keyY + 1);
            g.setColor(7631988);
            g.drawLine(keyX, keyY + keyHeight - 2, keyX, keyY + keyHeight - 2);
            g.drawLine(keyX + 1, keyY + keyHeight - 1, keyX + 1, keyY + keyHeight - 1);
            g.setColor(8421504);
            g.drawLine(keyX, keyY + keyHeight - 1, keyX, keyY + keyHeight - 1);
            g.drawLine(keyX + 1, keyY + keyHeight, keyX + 1, keyY + keyHeight);
            g.drawLine(keyX + keyWidth - 1, keyY + keyHeight, keyX + keyWidth - 1, keyY + keyHeight);
            g.drawLine(keyX + keyWidth, keyY + keyHeight - 1, keyX + keyWidth, keyY + keyHeight - 1);
            g.setColor(8026746);
            g.drawLine(keyX + keyWidth - 1, keyY + keyHeight - 1, keyX + keyWidth - 1, keyY + keyHeight - 1);
            g.drawLine(keyX + keyWidth, keyY + keyHeight - 2, keyX + keyWidth, keyY + keyHeight - 2);
            g.setColor(5197647);
            g.drawLine(keyX + keyWidth - 1, keyY, keyX + keyWidth - 1, keyY);
            g.drawLine(keyX + keyWidth, keyY + 1, keyX + keyWidth, keyY + 1);
            g.setColor(13158600);
            g.drawLine(keyX + 3, keyY + 1, keyX + keyWidth - 3, keyY + 1);
            g.setColor(9737364);
            g.drawLine(keyX + 2, keyY + 1, keyX + 2, keyY + 1);
            g.drawLine(keyX + keyWidth - 2, keyY + 1, keyX + keyWidth - 2, keyY + 1);
            g.setColor(9868950);
            g.drawLine(keyX + 3, keyY + keyHeight, keyX + keyWidth - 3, keyY + keyHeight);
            g.setColor(9474192);
            g.drawLine(keyX + 2, keyY + keyHeight, keyX + 2, keyY + keyHeight);
            g.drawLine(keyX + keyWidth - 2, keyY + keyHeight, keyX + keyWidth - 2, keyY + keyHeight);
            if (highlighted) {
              DrawUtils.pushClip(g, keyX + 1, keyY + 1, keyWidth - 1, keyHeight - 1);
              DrawUtils.drawRoundedBox(g, keyX, keyY, keyWidth + 1, keyHeight, -639083008, true);
              DrawUtils.popClip(g);
            }
          }

          DrawUtils.pushClip(g, keyX, keyY, keyWidth, keyHeight);
          drawLabel(g, keyX, keyY, keyWidth, keyHeight, label, subLabel, mainFont, textColor, subFont, subTextColor, icon, 2);
          DrawUtils.popClip(g);
        }

        DrawUtils.popClip(g);
        if (this.keyPopup != null) {
          int anchorX = ((Integer) this.keyPopup[0]).intValue();
          int anchorY = ((Integer) this.keyPopup[1]).intValue();
          int anchorWidth = ((Integer) this.keyPopup[2]).intValue();
          int anchorHeight = ((Integer) this.keyPopup[3]).intValue();
          Object content = this.keyPopup[4];
          int popupX = anchorX;
          int popupHeight = (anchorHeight * 15) / 10;
          int popupY = anchorY - (anchorHeight >> 1) - popupHeight;
          int popupWidth = anchorWidth << 1;
          if (popupX + popupWidth > this.width) {
            popupX = popupX - popupWidth + anchorWidth;
          }

          DrawUtils.drawRoundedBox(g, popupX, popupY, popupWidth, popupHeight, 1342177280, true);
          DrawUtils.drawRoundedBox(g, popupX + 1, popupY + 1, popupWidth - 2, popupHeight - 2, -1212117, true);
          String popupText;
          if (content instanceof String) {
            popupText = (String) content;
          } else {
            popupText = null;
          }

          Image popupIcon;
          if (content instanceof Image) {
            popupIcon = (Image) content;
          } else {
            popupIcon = null;
          }

          drawLabel(g, popupX, popupY, popupWidth, popupHeight, popupText, null, 1, 16777215, 0, 16777215, popupIcon, 2);
        }

      }
    }

    public final void onItemSelected(int x, int y) {
      this.handlePointer(x, y, true);
    }

    public final void onPointerReleased(int x, int y) {
      this.handleCommand(true);
    }

    public final void onPointerDragged(int x, int y) {
      this.handleRelease(x, y);
    }

    public static void refreshKeyMap(VirtualKeyboard keyboard) {
      if (keyboard == null) {
        BrowserSession session = App.findPageWithFlag(16);
        if (session != null && session.renderer != null) {
          keyboard = session.renderer.keyboard;
        }
      }

      if (keyboard != null) {
        byte mode = 0;
        switch (AppSettings.keyboardLayout) {
          case 2:
          case 3:
            mode = 1;
            break;
          case 4:
            mode = 3;
        }

        keyboard.onModeChanged(mode);
      }
    }

    protected final void onModeChanged(int newMode) {
      if (this.currentMode != newMode || this.items == null || this.items.isEmpty()) {
        Object[] rows;
        switch (newMode) {
          case 0:
            rows = latinRows;
            this.requestedMode = 0;
            break;
          case 1:
            rows = cyrillicRows;
            this.requestedMode = 1;
            break;
          case 2:
            rows = accentRows;
            break;
          case 3:
            rows = numberRows;
            break;
          case 4:
            rows = symbolRows;
            break;
          default:
            return;
        }

        if (rows == null) {
          return;
        }

        this.layoutItems(rows);
        this.currentMode = newMode;
      }
    }

    public final int getHeight() {
      return this.height;
    }

    private static void storeSection(int sectionId, Vector rows) {
      if (sectionId != -1 && !rows.isEmpty()) {
        switch (sectionId) {
          case 0: latinRows = new Object[rows.size()]; rows.copyInto(latinRows); break;
          case 1: cyrillicRows = new Object[rows.size()]; rows.copyInto(cyrillicRows); break;
          case 2: accentRows = new Object[rows.size()]; rows.copyInto(accentRows); break;
          case 3: numberRows = new Object[rows.size()]; rows.copyInto(numberRows); break;
          case 4: symbolRows = new Object[rows.size()]; rows.copyInto(symbolRows); break;
        }
      }
    }

    private void loadKeyMap(LineReader reader) {
      try {
        String header;
        do {
          header = reader.readLine(false);
        } while (header != null && !header.equals("[VKEY2]"));

        int section = -1;
        Vector rows = new Vector();

        String line;
        while ((line = reader.readLine(false)) != null) {
          if (line.equals("[L]")) {
            storeSection(section, rows);
            section = 0;
            rows.removeAllElements();
          } else if (line.equals("[C]")) {
            storeSection(section, rows);
            section = 1;
            rows.removeAllElements();
          } else if (line.equals("[U]")) {
            storeSection(section, rows);
            section = 2;
            rows.removeAllElements();
          } else if (line.equals("[N]")) {
            storeSection(section, rows);
            section = 3;
            rows.removeAllElements();
          } else if (line.equals("[Y]")) {
            storeSection(section, rows);
            section = 4;
            rows.removeAllElements();
          } else if (line.equals("[/VKEY2]")) {
            storeSection(section, rows);
            return;
          } else {
            // Placeholder letters stand for the special key codes
            String row = line;
            row = row.replace('B', '\b');
            row = row.replace('R', '\n');
            row = row.replace('C', '\u000e');
            row = row.replace('L', '\u000f');
            row = row.replace('U', '\u0010');
            row = row.replace('S', '\u001b');
            row = row.replace('N', '\u001e');
            row = row.replace('Y', '\u001f');
            rows.addElement(parseTable(row));
          }
        }

      } catch (Exception e) {
        AppSettings.keyMapState = 0;
        latinRows = null;
        cyrillicRows = null;
        accentRows = null;
        numberRows = null;
        symbolRows = null;
      } finally {
        AppSettings.closeQuietly(reader);
      }
    }

    static {
      Image sheet = AppSettings.loadResourceImage(67);
      keyIcons[0] = Image.createImage(sheet, 0, 5, 17, 9, 0);
      keyIcons[1] = Image.createImage(sheet, 17, 9, 19, 5, 0);
      keyIcons[2] = Image.createImage(sheet, 36, 0, 9, 12, 0);
      keyIcons[3] = Image.createImage(sheet, 36, 0, 9, 14, 0);
      keyIcons[4] = Image.createImage(sheet, 45, 6, 14, 8, 0);
      keyIcons[5] = Image.createImage(sheet, 59, 6, 14, 8, 0);
      keyIcons[6] = Image.createImage(sheet, 17, 0, 17, 9, 0);
    }
}
