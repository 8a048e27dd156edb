/*
 * Builds, lays out, animates, paints and takes key input for a menu of items, with a
 * text-paragraph mode, a carousel of 44 slots (mode 100) and an arc of sprite items (mode 101)
 * beside the plain list (mode 0). A caller sets it up with initItems, then the setTitle and
 * setItem variants, then sizes it through relayout or setOffset. Layout wraps the texts, fills
 * itemBounds with four ints per item, sizes the viewport and the arrow space, and picks a
 * selectable item. Each frame, update advances timers, scrolling and sprites, and hands back any
 * event that handleKey recorded; paint draws by layoutType. Fonts, arrows, slot icons and slot
 * progress live in static fields that every instance shares.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SelectionMenu {
   /**
    * When true, setStyle forces titleAtTop after any style, so the title spans viewWidth from the
    * screen origin instead of the menu's own origin.
    */
   public static boolean alwaysShowTitle = true;
   private static Animation upArrow;
   private static Animation downArrow;
   /**
    * Tallest up-arrow animation plus 2 pixels, found by setArrows; layout reserves this much above
    * the viewport whenever arrows are shown.
    */
   private static int upArrowSpan;
   private static int downArrowSpan;
   /**
    * 0 means no scroll, 1 moves the content down (scrollOffset grows) and 2 moves it up; only mode
    * 1 sets it, from handleKey.
    */
   private int scrollDir;
   private int scrollOffset;
   /**
    * Milliseconds of held scrolling not yet turned into whole pixels; update carries the leftover
    * from frame to frame.
    */
   private int scrollRemainder;
   private int contentHeight;
   private int arrowCenterX;
   private int upArrowY;
   private int downArrowY;
   /**
    * Press/release handshake: a press sets 0, the first scrolling frame sets 1, and a release
    * before that frame sets 2, so even a quick tap scrolls for one frame before stopping.
    */
   private int scrollState;
   /**
    * Scratch inputs and outputs for cycleShownLine; update copies the title or item counters in
    * here and copies the results back.
    */
   private int cycleTimer;
   private int cycleLine;
   private static BitmapFont smallFont;
   private static BitmapFont mediumFont;
   private static BitmapFont largeFont;
   private BitmapFont titleFont;
   private int titleFontHeight;
   private static BitmapFont textFont;
   private int textFontHeight;
   private BitmapFont itemFont;
   private int itemFontHeight;
   /**
    * Font that wrapText measures with; it is set just before each call and reset to null at the
    * end of the call.
    */
   private static BitmapFont currentFont;
   private int styleId;
   private boolean hasBackground;
   private boolean hasBorder;
   private boolean titleAtTop;
   private boolean hasTitleBar;
   private int backgroundColor;
   private int secondaryColor;
   private int titleBgColor;
   private int highlightColor;
   private int selectionColor;
   private static Animation barBackground;
   private boolean scrollable;
   /**
    * With a border both margins are 1; without one, borderWidth is 7 and borderInset is 5 (see
    * setStyle).
    */
   private int borderWidth;
   private int borderInset;
   private int viewWidth;
   private int viewHeight;
   private int softKeyHeight;
   /**
    * 0 is a list of fixed-height rows, 1 is wrapped text scrolled by pixels, 100 is the slot
    * carousel and 101 is the sprite arc; most branches in layout, update, paint and handleKey test
    * this value.
    */
   private int layoutType;
   private int offsetX;
   private int offsetY;
   private int width;
   private int height;
   private int itemCount;
   private int alignFlags;
   private int titleLineTimer;
   private int titleShownLine;
   private int titleX;
   private int titleHeight;
   private int titleTextWidth;
   private int iconWidth;
   /**
    * Static, so every instance shares it; layout sets it to borderWidth and the slot mode uses it
    * as the inset for its side icons.
    */
   private static int contentLeft;
   private int contentTop;
   private int contentWidth;
   private int viewportHeight;
   private int alignStyle;
   private int selectedIndex;
   private int visibleCount;
   private int lineHeight;
   private int itemLineTimer;
   private int itemShownLine;
   private int animTime;
   private boolean hasTitle;
   /**
    * Index 0 holds the event kind (0 key, 1 item chosen) and index 1 holds the item's return code
    * or the key code. update returns this same array, so its contents change with the next event.
    */
   private final int[] pendingResult = new int[2];
   /**
    * Index 0 is the key that chooses the current item and index 1 the key reported as event 0; -1
    * means unset, and no soft key is shown for it.
    */
   private final int[] keyCodes = new int[2];
   private boolean hasPendingEvent;
   private String titleText;
   private String[] titleLines;
   private Image titleImage;
   private Animation titleSprite;
   private int[] itemKinds;
   /**
    * Four ints per item starting at n << 2: x within the content, y from the content top, width
    * and height.
    */
   private int[] itemBounds;
   /**
    * Mode 1 only: how many wrapped lines sit beside the item's image and are indented by its
    * width.
    */
   private int[] itemLineCounts;
   private int[] itemTextWidths;
   /**
    * Width of the item's icon column, including a 10-pixel gap.
    */
   private int[] itemLeftWidths;
   private Image[][] itemImages;
   private Animation[] itemSprites;
   private String[] itemTexts;
   private String[][] itemWrappedLines;
   /**
    * 0 means normal; 1 blocks choosing or changing the item and hides the key-0 soft key; any
    * non-zero value draws the item with state 2.
    */
   private int[] itemFlags;
   private int[] itemReturnCodes;
   private int[] valueWidths;
   private int[] valueAreaWidths;
   /**
    * Current choice for each value or slider item; valueCounts holds the number of choices, which
    * for a slider is the maximum plus one.
    */
   private int[] valueIndices;
   private int[] valueCounts;
   private String[][] valueLabels;
   private Image[][] valueImages;
   private Animation[] valueSprites;
   private BitmapFont[] itemFonts;
   /**
    * Per-item lists of alternating on and off durations in milliseconds, read by isBlinkOff.
    */
   private int[][] itemPatterns;
   /**
    * Milliseconds (0 to 300) since the last move in mode 101; paint uses it to swing the arc into
    * place.
    */
   private int progressValue = 300;
   private boolean reverseDirection;
   /**
    * Counts down from 400 ms after reset in mode 101; while it is above 0 the title slides in and
    * the label text stays hidden.
    */
   private int delayCounter;
   private static Animation titleIcon;
   private static GameScreen2 overlay;
   /**
    * 240 minus 10 minus the selected label's width; a negative value means the label is too wide
    * and must scroll as a marquee.
    */
   private int textOverflow;
   private boolean scrollingText;
   private int textStartX;
   private int marqueeStep;
   private int marqueeOffset;
   private int scrollCounter;
   private static int selectedSlot = 0;
   private int slotX = 120;
   private int slotY = 160;
   /**
    * Angle in degrees of each slot along the carousel arc; adjacent slots differ by slotSpacing.
    */
   private static int[] slotAngles = new int[44];
   /**
    * 0 marks a locked slot; any other value is a kind copied from slotKinds and indexes icons and
    * slotIcons.
    */
   public static byte[] slotTypes = new byte[44];
   public static byte[] slotPercent = new byte[44];
   private static int unlockedCount;
   private static String slotTitlePrefix;
   private int slotSpacing;
   private int slotWidth;
   private int radius;
   /**
    * Repeating pattern of 11 kinds; unlockSlot gives slot n the kind at n modulo the pattern
    * length.
    */
   private static final byte[] slotKindPattern = new byte[]{1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 3};
   public static byte[] slotKinds;
   public static int slotKindCount;
   private static Animation[] icons;
   private static Animation[] slotIcons;
   public static Animation digitSprite;
   public static Animation[] sprites;
   /**
    * Bit 1 is set while key 52 is held and bit 2 while key 54 is held; only the slot mode uses it.
    */
   private int keyHeld;
   private boolean spinning;
   /**
    * Fixed-point progress of a slot spin, from 0 to 4096, passed to MathUtil.lerp.
    */
   private int spinProgress;
   private int spinDirection;

   /**
    * Stores the fonts that initItems hands to every new menu as its title, text and item fonts.
    */
   public static void setFonts(BitmapFont _small, BitmapFont _medium, BitmapFont _large) {
      smallFont = _small;
      mediumFont = _medium;
      largeFont = _large;
   }

   /**
    * Switches through each arrow animation to measure the tallest one. The last animation stays
    * selected afterwards; reset puts both arrows back to animation 0.
    */
   public static void setArrows(Animation _up, Animation _down) {
      upArrow = _up;
      downArrow = _down;
      upArrowSpan = 0;

      for(int i = 0; i < _up.getAnimationCount(); ++i) {
         _up.setAnimation(i, -1);
         upArrowSpan = Math.max(upArrowSpan, _up.getHeight() + 2);
      }

      downArrowSpan = 0;

      for(int i = 0; i < _down.getAnimationCount(); ++i) {
         _down.setAnimation(i, -1);
         downArrowSpan = Math.max(downArrowSpan, _down.getHeight() + 2);
      }

   }

   /**
    * Must run before any setItem call, because it allocates the per-item arrays; the value and
    * slider arrays are created later, on demand. Every kind starts at -1 (empty), there is no
    * selection, style 2 applies and the screen is assumed to be 240 by 320.
    */
   public final void initItems(int _mode, int _count, int _align) {
      layoutType = _mode;
      selectedIndex = -1;
      scrollOffset = 0;
      scrollDir = 0;
      alignStyle = _align;
      scrollRemainder = 0;
      alignFlags = _align;
      this.itemKinds = new int[_count];

      for(int i = 0; i < _count; ++i) {
         this.itemKinds[i] = -1;
      }

      this.itemTexts = new String[_count];
      this.itemWrappedLines = new String[_count][];
      this.itemReturnCodes = new int[_count];
      this.itemFlags = new int[_count];
      this.itemImages = new Image[_count][];
      this.itemSprites = new Animation[_count];
      this.itemCount = _count;
      this.hasTitle = false;
      this.keyCodes[0] = -1;
      this.keyCodes[1] = -1;
      this.setItemFonts(smallFont, mediumFont, largeFont);
      this.setStyle(2);
      this.viewWidth = 240;
      this.viewHeight = 320;
      this.softKeyHeight = Display2.getSoftKeyHeight();
   }

   /**
    * _n is 0 for the key that chooses an item and 1 for the key reported as event 0.
    */
   public final void setKeyCode(int _keycode, int _n) {
      this.keyCodes[_n] = _keycode;
   }

   /**
    * Styles without title-bar colours keep whatever colours they had before, and any other number
    * changes only the shared tail below. Call it before layout, since layout reads the border and
    * inset.
    */
   public final void setStyle(int _style) {
      switch(_style) {
      case 1:
         this.hasBackground = true;
         this.backgroundColor = 896739;
         this.secondaryColor = 896739;
         this.titleAtTop = false;
         this.hasTitleBar = false;
         this.selectionColor = 9486550;
         this.hasBorder = false;
         this.scrollable = true;
         break;
      case 2:
         this.hasBackground = false;
         this.titleAtTop = false;
         this.hasTitleBar = true;
         this.titleBgColor = 13421823;
         this.highlightColor = 10066431;
         this.selectionColor = 945038;
         this.hasBorder = false;
         this.scrollable = true;
         break;
      case 3:
         this.hasBackground = true;
         this.backgroundColor = 13434828;
         this.secondaryColor = 10092441;
         this.titleAtTop = false;
         this.hasTitleBar = true;
         this.titleBgColor = 13421823;
         this.highlightColor = 10066431;
         this.selectionColor = 945038;
         this.hasBorder = false;
         this.scrollable = true;
         break;
      case 4:
         this.hasBackground = true;
         this.backgroundColor = 896739;
         this.secondaryColor = 896739;
         this.titleAtTop = true;
         this.hasTitleBar = true;
         this.titleBgColor = 13421823;
         this.highlightColor = 10066431;
         this.selectionColor = 945038;
         this.hasBorder = true;
         this.scrollable = false;
         break;
      case 5:
         this.hasBackground = true;
         this.backgroundColor = 13434828;
         this.secondaryColor = 10092441;
         this.titleAtTop = false;
         this.hasTitleBar = true;
         this.selectionColor = 945038;
         this.hasBorder = true;
         this.scrollable = false;
         break;
      case 9:
         this.hasBackground = false;
         this.titleAtTop = false;
         this.hasTitleBar = false;
         this.selectionColor = 945038;
         this.hasBorder = false;
         this.scrollable = false;
      }

      if(alwaysShowTitle) {
         this.titleAtTop = true;
      }

      // The border takes 4 pixels on each side (see layout and paint), so the inner margins shrink
      // to 1.
      if(this.hasBorder) {
         this.borderWidth = 1;
         this.borderInset = 1;
      } else {
         this.borderWidth = 7;
         this.borderInset = 5;
      }

      this.styleId = _style;
   }

   public final int getStyle() {
      return this.styleId;
   }

   /**
    * Replaces the alignFlags that initItems set; only bit 1 (centring the title) is read from it
    * later. A title counts as present when it has text or an image.
    */
   public final void setTitle(String _str, Image _ptr, int _align) {
      this.hasTitle = _str != null || _ptr != null;
      this.titleText = _str;
      this.titleImage = _ptr;
      this.alignFlags = _align;
   }

   /**
    * A sprite on its own is enough to count as a title, and layout measures it in preference to an
    * image.
    */
   public final void setTitleSprite(String _str, Animation _img, int _align) {
      this.setTitle(_str, null, _align);
      this.hasTitle |= _img != null;
      this.titleSprite = _img;
   }

   /**
    * Filling a slot that already holds an item first clears it, which releases its sprites and
    * moves the selection off it. paintItemValue indexes _img by state 0 to 3, so the array needs
    * an entry for every state the item can reach.
    */
   public final void setItem(int _n, int _kind, String _text, Image[] _img, int _returnVal) {
      if(this.itemKinds[_n] != -1) {
         this.clearItem(_n);
      }

      this.itemKinds[_n] = _kind;
      this.itemReturnCodes[_n] = _returnVal;
      this.itemImages[_n] = _img;
      this.itemTexts[_n] = _text;
   }

   public final void setItemSprite(int _n, int _kind, String _str, Animation _spr, int _id) {
      this.setItem(_n, _kind, _str, null, _id);
      this.itemSprites[_n] = _spr;
   }

   /**
    * Makes kind 5: a cyclic choice between labels and/or images. The choice count is the longer of
    * the two arrays, the index restarts at 0, and the shared value arrays are sized to itemCount
    * on first use.
    */
   public final void setValueItem(int _n, String _str, Image[] _ptr, String[] _values, Image[] _value, int _id) {
      this.setItem(_n, 5, _str, _ptr, _id);
      if(this.valueIndices == null) {
         this.valueIndices = new int[this.itemCount];
         this.valueCounts = new int[this.itemCount];
      }

      this.valueIndices[_n] = 0;
      this.valueCounts[_n] = _values != null?_values.length:0;
      if(this.valueLabels == null) {
         this.valueLabels = new String[this.itemCount][];
      }

      this.valueLabels[_n] = _values;
      // A longer image array raises the count. For example, 2 labels and 3 images give 3 choices,
      // and the third shows no label.
      this.valueCounts[_n] = Math.max(this.valueCounts[_n], _value != null?_value.length:0);
      if(this.valueImages == null) {
         this.valueImages = new Image[this.itemCount][];
      }

      this.valueImages[_n] = _value;
      if(this.valueSprites == null) {
         this.valueSprites = new Animation[this.itemCount];
      }

   }

   /**
    * The count also covers the number of animations in the value sprite, so each choice can show
    * one animation.
    */
   public final void setValueItemSprite(int _n, String _str, Animation _image, String[] _values, Animation _value, int _id) {
      this.setValueItem(_n, _str, null, _values, null, _id);
      this.valueCounts[_n] = Math.max(this.valueCounts[_n], _value != null?_value.getAnimationCount():0);
      this.itemSprites[_n] = _image;
      this.valueSprites[_n] = _value;
   }

   /**
    * Makes kind 4, a clamped slider. _value2 is the maximum, so the count is _value2 + 1; for
    * example 4 gives five positions, 0 to 4, drawn as four bars.
    */
   public final void setSliderItem(int _n, String _str, Image[] _ptr, int _value1, int _value2, int _id) {
      this.setItem(_n, 4, _str, _ptr, _id);
      if(this.valueIndices == null) {
         this.valueIndices = new int[this.itemCount];
         this.valueCounts = new int[this.itemCount];
      }

      this.valueIndices[_n] = _value1;
      this.valueCounts[_n] = _value2 + 1;
   }

   public final void setSliderItemSprite(int _n, String _str, Animation _sprite, int _value1, int _value2, int _id) {
      this.setSliderItem(_n, _str, null, _value1, _value2, _id);
      this.itemSprites[_n] = _sprite;
   }

   /**
    * When the item being cleared is selected, the selection moves to the next selectable item; if
    * that search wraps to a lower index, it takes the previous one instead. Sprites are released,
    * not just dropped.
    */
   private void clearItem(int _n) {
      if(this.itemKinds[_n] != -1 && this.selectedIndex == _n) {
         this.selectedIndex = this.nextSelectable(_n);
         if(this.selectedIndex < _n) {
            this.selectedIndex = this.prevSelectable(_n);
         }
      }

      if(this.itemImages != null) {
         this.itemImages[_n] = null;
      }

      if(this.valueImages != null) {
         this.valueImages[_n] = null;
      }

      if(this.itemSprites != null && this.itemSprites[_n] != null) {
         this.itemSprites[_n].release();
         this.itemSprites[_n] = null;
      }

      if(this.valueSprites != null && this.valueSprites[_n] != null) {
         this.valueSprites[_n].release();
         this.valueSprites[_n] = null;
      }

      this.itemTexts[_n] = null;
      this.itemWrappedLines[_n] = null;
      this.itemKinds[_n] = -1;
      if(this.valueLabels != null) {
         this.valueLabels[_n] = null;
      }

   }

   /**
    * A null argument keeps the current font. textFont is static, so changing it affects every
    * menu.
    */
   public final void setItemFonts(BitmapFont _title, BitmapFont _text, BitmapFont _item) {
      if(_title != null) {
         this.titleFont = _title;
         this.titleFontHeight = _title.getHeight();
      }

      if(_text != null) {
         textFont = _text;
         this.textFontHeight = _text.getHeight();
      }

      if(_item != null) {
         this.itemFont = _item;
         this.itemFontHeight = _item.getHeight();
      }

   }

   /**
    * Runs a measuring layout 240 wide with unlimited height, which keeps the texts for the real
    * layout. width - (contentWidth - widest) works out to the widest row plus both side margins;
    * the border's 8 pixels, which layout removed, are added back.
    */
   public final int preferredWidth(int _width) {
      this.layout(240, Integer.MAX_VALUE, true);
      int titleWidth = 0;
      if(!this.titleAtTop) {
         titleWidth = Math.max(0, this.titleTextWidth + this.iconWidth);
      }

      int widest = 0;

      for(int i = 0; i < this.itemCount; ++i) {
         widest = Math.max(widest, this.itemBounds[(i << 2) + 2]);
      }

      int result = Math.max(titleWidth, this.width - (this.contentWidth - widest));
      if(this.hasBorder) {
         result += 8;
      }

      return result;
   }

   /**
    * Trims the visible height to whole rows or text lines. For example, a 100-pixel viewport, 130
    * pixels of content and a 24-pixel lineHeight show 96 pixels, so the result is 4 pixels under
    * the laid-out height.
    */
   public final int preferredHeight(int _width, int _height) {
      this.layout(_width, _height, true);
      int visible = Math.min(this.viewportHeight, this.contentHeight);
      if(this.layoutType == 1) {
         int step = this.textFontHeight + 1;
         visible = visible / step * step;
      } else if(this.layoutType == 0) {
         int step = this.lineHeight;
         visible = visible / step * step;
      }

      int result = this.height - (this.viewportHeight - visible);
      if(this.hasBorder) {
         result += 8;
      }

      return result;
   }

   public final void relayout(int _width, int _height) {
      this.layout(_width, _height, false);
   }

   /**
    * Every sizing entry point runs through here. With _prefOnly set it only measures, keeping
    * itemTexts and titleText. Otherwise it drops the source texts after wrapping, sizes the
    * viewport to whole lines, and fixes the selection and the scroll.
    */
   private void layout(int _width, int _height, boolean _prefOnly) {
      // The border draws 4 pixels outside the content on every side, so the area shrinks by 8 in
      // each direction.
      if(this.hasBorder) {
         _width -= 8;
         _height -= 8;
      }

      this.width = _width;
      this.height = _height;
      contentLeft = this.borderWidth;
      this.contentWidth = _width - (this.borderWidth << 1);
      if(this.hasTitle) {
         int iconW = 0;
         int iconH = 0;
         if(this.titleImage != null) {
            iconW = this.titleImage.getWidth() + 10;
            iconH = this.titleImage.getHeight();
         }

         // A title sprite takes precedence over a title image when both are set.
         if(this.titleSprite != null) {
            iconW = this.titleSprite.getWidth() + 10;
            iconH = this.titleSprite.getHeight();
         }

         this.iconWidth = iconW;
         // Style 9 pads the title by 2 pixels instead of 4.
         if(this.styleId == 9) {
            this.titleHeight = Math.max(this.titleFontHeight, iconH) + 2;
         } else {
            this.titleHeight = Math.max(this.titleFontHeight, iconH) + 4;
         }

         int usedWidth = iconW;
         int areaWidth;
         if(this.titleAtTop) {
            areaWidth = this.viewWidth;
         } else {
            areaWidth = this.width;
         }

         // 10 pixels of text padding and the icon column come out of the wrap width.
         int wrapWidth = areaWidth - 10 - iconW;
         if(this.titleText != null) {
            currentFont = this.titleFont;
            this.titleLines = wrapText(this.titleText, wrapWidth, 0, 0);
         }

         int widest = 0;
         boolean hasLines = false;
         if(this.titleLines != null) {
            for(int i = 0; i < this.titleLines.length; ++i) {
               widest = Math.max(widest, this.titleFont.stringWidth(this.titleLines[i]));
            }

            hasLines = true;
            // After the real layout the source text is dropped, so later layouts reuse the lines
            // wrapped here rather than wrapping again.
            if(!_prefOnly) {
               this.titleText = null;
            }
         }

         if(hasLines) {
            // The text width is capped at what fits beside the icon, plus 10 pixels of padding.
            this.titleTextWidth = Math.min(widest, areaWidth - usedWidth - 10) + 10;
            usedWidth += this.titleTextWidth;
         } else {
            this.titleTextWidth = 0;
         }

         this.titleX = 0;
         if((this.alignFlags & 1) != 0) {
            // With bit 1 set, the title block is centred within its area.
            this.titleX = areaWidth - usedWidth >> 1;
         }
      } else {
         this.titleHeight = 0;
      }

      int top;
      if(this.hasTitle) {
         top = this.titleHeight;
         if(this.titleAtTop) {
            top += this.borderInset;
         }
      } else {
         top = this.borderInset;
      }

      this.contentTop = top;
      // Screen height left once the soft-key bar is taken off.
      int available = this.viewHeight - this.softKeyHeight;
      // plainViewport is the list height without scroll arrows; arrowViewport also takes off the
      // space for both arrows.
      int plainViewport = Math.min(this.height - this.contentTop - this.borderInset, available - this.contentTop);
      int arrowViewport = Math.min(this.height - this.borderInset - downArrowSpan, available) - this.contentTop - upArrowSpan;
      int maxIconWidth = 0;
      int maxIconHeight = 0;
      boolean hasValues = false;
      // The slot mode needs slotWidth and slotSpacing before anything is drawn; refreshSlots(true)
      // sets them.
      if(this.layoutType == 100) {
         this.refreshSlots(true);
      }

      // In mode 0 every row shares the largest icon width and height, so the icons and text line
      // up in columns.
      if(this.layoutType == 0) {
         for(int n = 0; n < this.itemCount; ++n) {
            Image[] images;
            if((images = this.itemImages[n]) != null) {
               for(int k = 0; k < images.length; ++k) {
                  if(images[k] != null) {
                     maxIconWidth = Math.max(maxIconWidth, images[k].getWidth() + 10);
                     maxIconHeight = Math.max(maxIconHeight, images[k].getHeight() + 4);
                  }
               }
            }

            Animation sprite;
            if((sprite = this.itemSprites[n]) != null) {
               for(int k = 0; k < sprite.getAnimationCount(); ++k) {
                  maxIconWidth = Math.max(maxIconWidth, sprite.getWidth() + 10);
                  maxIconHeight = Math.max(maxIconHeight, sprite.getHeight() + 4);
               }
            }

            // A value or slider item anywhere in the list means the value-width arrays are needed.
            hasValues |= this.itemKinds[n] == 4 || this.itemKinds[n] == 5;
            if(this.itemKinds[n] == 5) {
               if((images = this.valueImages[n]) != null) {
                  for(int k = 0; k < images.length; ++k) {
                     if(images[k] != null) {
                        maxIconHeight = Math.max(maxIconHeight, images[k].getHeight() + 4);
                     }
                  }
               }

               if((sprite = this.valueSprites[n]) != null) {
                  for(int k = 0; k < sprite.getAnimationCount(); ++k) {
                     maxIconHeight = Math.max(maxIconHeight, sprite.getHeight() + 4);
                  }
               }
            }
         }
      }

      // Recreated on each layout, so x offsets go back to 0 unless centring sets them below.
      this.itemBounds = new int[this.itemCount << 2];
      this.itemLeftWidths = new int[this.itemCount];
      this.itemTextWidths = new int[this.itemCount];
      if(this.layoutType == 1) {
         this.itemLineCounts = new int[this.itemCount];
      }

      if(hasValues) {
         this.valueWidths = new int[this.itemCount];
         this.valueAreaWidths = new int[this.itemCount];
      }

      if(this.layoutType == 0) {
         // Every mode-0 row is at least the item font height plus 4 pixels.
         this.lineHeight = Math.max(maxIconHeight, this.itemFontHeight + 4);
      }

      for(int n = 0; n < this.itemCount; ++n) {
         int leftWidth = 0;
         int itemHeight = 0;
         if(this.layoutType == 0) {
            leftWidth = maxIconWidth;
            itemHeight = maxIconHeight;
         } else {
            // Mode 1 sizes each item by its own first image or sprite; a sprite overrides an
            // image.
            if(this.itemImages[n] != null) {
               leftWidth = this.itemImages[n][0].getWidth() + 10;
               itemHeight = this.itemImages[n][0].getHeight();
            }

            if(this.itemSprites[n] != null) {
               leftWidth = this.itemSprites[n].getWidth() + 10;
               itemHeight = this.itemSprites[n].getHeight();
            }
         }

         this.itemLeftWidths[n] = leftWidth;
         int rowWidth = 0;
         // A value item's right column is its widest value icon (plus 10) followed by its widest
         // label (plus 10 when there are labels).
         if(this.itemKinds[n] == 5) {
            int valueWidth = 0;
            Image[] images;
            if((images = this.valueImages[n]) != null) {
               for(int k = 0; k < images.length; ++k) {
                  if(images[k] != null) {
                     valueWidth = Math.max(valueWidth, images[k].getWidth() + 10);
                  }
               }
            }

            Animation sprite;
            if((sprite = this.valueSprites[n]) != null) {
               for(int k = 0; k < sprite.getAnimationCount(); ++k) {
                  valueWidth = Math.max(valueWidth, sprite.getWidth() + 10);
               }
            }

            this.valueWidths[n] = valueWidth;
            int labelWidth = 0;
            if(this.valueLabels[n] != null) {
               for(int k = 0; k < this.valueLabels[n].length; ++k) {
                  String label;
                  if((label = this.valueLabels[n][k]) != null) {
                     labelWidth = Math.max(labelWidth, this.itemFont.stringWidth(label));
                  }
               }

               labelWidth += 10;
            }

            this.valueAreaWidths[n] = labelWidth;
            rowWidth = valueWidth + labelWidth;
         }

         if(this.itemKinds[n] == 4) {
            // Bars sit 8 pixels apart and are 7 wide, with 10 pixels of padding. For example, a
            // count of 5 gives 7 + 24 + 10 = 41.
            int sliderWidth = 7 + (this.valueCounts[n] - 2 << 3) + 10;
            this.valueWidths[n] = sliderWidth;
            this.valueAreaWidths[n] = 0;
            rowWidth += sliderWidth;
         }

         int indentWidth = 0;
         int indentLines = 0;
         // The indent covers as many text lines as the image needs. For example, a 20-pixel image
         // with a 9-pixel font gives (20 - 1) / 10 + 1 = 2 lines.
         if(this.layoutType == 1) {
            if(this.itemImages[n] != null) {
               indentWidth = this.itemImages[n][0].getWidth() + 10;
               int imageHeight = this.itemImages[n][0].getHeight();
               indentLines = (imageHeight - 1) / (this.textFontHeight + 1) + 1;
            }

            if(this.itemSprites[n] != null) {
               indentWidth = this.itemSprites[n].getWidth() + 10;
               int spriteHeight = this.itemSprites[n].getHeight();
               indentLines = (spriteHeight - 1) / (this.textFontHeight + 1) + 1;
            }

            this.itemLineCounts[n] = indentLines;
         }

         if(this.layoutType == 0) {
            rowWidth += leftWidth;
         }

         String[] lines = this.itemWrappedLines[n];
         String text;
         if((text = this.itemTexts[n]) != null) {
            // Text wraps in the width left after the value column (and, in mode 0, the icon
            // column) and 10 pixels of padding.
            int wrapWidth = this.contentWidth - 10 - rowWidth;
            currentFont = this.layoutType == 0?this.itemFont:textFont;
            lines = wrapText(text, wrapWidth, indentWidth, indentLines);
         }

         if(lines != null) {
            int widest = 0;

            for(int k = 0; k < lines.length; ++k) {
               String line = lines[k];
               int lineWidth;
               if(this.layoutType == 0) {
                  lineWidth = this.itemFont.stringWidth(line);
               } else {
                  lineWidth = textFont.stringWidth(line);
               }

               // Lines beside the image count the indent in their width.
               if(k < indentLines) {
                  lineWidth += indentWidth;
               }

               widest = Math.max(widest, lineWidth);
            }

            int clamped = Math.min(widest, this.contentWidth - rowWidth - 10);
            this.itemTextWidths[n] = clamped + 10;
            rowWidth += this.itemTextWidths[n];
            int textHeight;
            if(this.layoutType == 0) {
               textHeight = this.itemFontHeight + 4;
            } else {
               // Each mode-1 text line takes the font height plus 1 pixel.
               textHeight = this.textFontHeight * lines.length + 1 * lines.length;
            }

            itemHeight = Math.max(itemHeight, textHeight);
            // Once the final layout is done the source text is released and only the wrapped lines
            // are kept, so a later relayout keeps this wrapping.
            if(!_prefOnly) {
               this.itemTexts[n] = null;
            }

            this.itemWrappedLines[n] = lines;
         } else if(this.itemImages[n] == null && this.itemSprites[n] == null) {
            itemHeight = 0;
         }

         if(this.layoutType == 1 && lines == null) {
            rowWidth += leftWidth;
         }

         // In the real layout, value and slider rows stretch to the full content width, so their
         // controls sit at the right edge.
         if(!_prefOnly && (this.itemKinds[n] == 5 || this.itemKinds[n] == 4)) {
            rowWidth = this.contentWidth;
         }

         if(this.layoutType == 0 && itemHeight > 0) {
            itemHeight = this.lineHeight;
         }

         this.itemBounds[(n << 2) + 2] = rowWidth;
         this.itemBounds[(n << 2) + 3] = itemHeight;
      }

      for(int n = 0; n < this.itemCount; ++n) {
         // With alignStyle bit 1, every row is centred horizontally in the content area.
         if((this.alignStyle & 1) != 0) {
            this.itemBounds[n << 2] = this.contentWidth - this.itemBounds[(n << 2) + 2] >> 1;
         }
      }

      boolean withArrows = false;

      // Runs at most twice: first without arrows, then with arrow space when the content
      // overflows. A scrollable final layout also reserves arrow space if at least three lines
      // would still fit, so the list does not shift when arrows appear.
      do {
         if(withArrows) {
            this.contentTop = top + upArrowSpan;
            this.viewportHeight = arrowViewport;
            this.arrowCenterX = this.width >> 1;
            this.upArrowY = this.contentTop - upArrowSpan + (upArrowSpan >> 1);
            this.downArrowY = this.contentTop + this.viewportHeight + (downArrowSpan >> 1);
         } else {
            this.viewportHeight = plainViewport;
         }

         if(this.layoutType == 1) {
            // Mode 1 keeps 2 pixels free at the top and bottom. The final layout then trims the
            // viewport to whole text lines and centres the leftover; for example, 105 pixels with
            // a 10-pixel step become 100, and the top moves down 2 more.
            this.contentTop += 2;
            this.viewportHeight -= 4;
            if(!_prefOnly) {
               int step = this.textFontHeight + 1;
               this.contentTop += this.viewportHeight % step >> 1;
               this.viewportHeight = this.viewportHeight / step * step;
            }
         }

         int y = 0;

         for(int n = 0; n < this.itemCount; ++n) {
            this.itemBounds[(n << 2) + 1] = y;
            y += this.itemBounds[(n << 2) + 3];
            // In mode 1, each item except kind 6 ends on a text-line boundary. For example, with a
            // 10-pixel step, y = 23 rounds up to 30.
            if(this.layoutType == 1 && y != 0 && this.itemKinds[n] != 6) {
               y = ((y - 1) / (this.textFontHeight + 1) + 1) * (this.textFontHeight + 1);
            }
         }

         if(this.itemCount > 0) {
            // Total content height is the bottom edge of the last item.
            this.contentHeight = this.itemBounds[(this.itemCount - 1 << 2) + 1] + this.itemBounds[(this.itemCount - 1 << 2) + 3];
         }

         if(withArrows) {
            withArrows = false;
         } else if(this.contentHeight > this.viewportHeight) {
            withArrows = true;
         } else if(!_prefOnly && this.scrollable) {
            if(this.layoutType == 0 && arrowViewport / this.lineHeight >= 3) {
               withArrows = true;
            } else if(this.layoutType == 1 && arrowViewport / (this.textFontHeight + 1) >= 3) {
               withArrows = true;
            }
         }
      } while(withArrows);

      if(_prefOnly) {
         return;
      }

      if(this.layoutType == 0) {
         // When the list overflows, the rows are centred in the viewport by half of the space left
         // under the last whole row.
         this.visibleCount = this.viewportHeight / this.lineHeight;
         if(this.viewportHeight < this.contentHeight) {
            this.contentTop += this.viewportHeight - this.visibleCount * this.lineHeight >> 1;
         }
      }

      // Keeps a selectable index where it is; otherwise it steps back, wrapping, to the nearest
      // selectable item. The result is -1 when no item is selectable.
      if(this.selectedIndex == -1) {
         this.selectedIndex = 0;
      }

      this.selectedIndex = this.nextSelectable(this.selectedIndex);
      if(this.selectedIndex != -1) {
         this.selectedIndex = this.prevSelectable(this.selectedIndex);
      }

      this.scrollOffset = 0;
      if(this.selectedIndex != -1) {
         this.selectItem(this.selectedIndex);
      }
   }

   /**
    * The offsets are zeroed while layout runs and stored afterwards; only paint(Graphics) reads
    * them.
    */
   public final void setOffset(int _x, int _y, int _width, int _height) {
      this.offsetX = 0;
      this.offsetY = 0;
      this.layout(_width, _height, false);
      this.offsetX = _x;
      this.offsetY = _y;
   }

   public final int getWidth() {
      return this.width;
   }

   public final int getHeight() {
      return this.height;
   }

   /**
    * Rebinds the soft keys, restarts the title line cycle at 2000 ms, and puts both arrows back to
    * animation 0; mode 101 also starts its 400 ms entry delay.
    */
   public final void reset() {
      this.onShow(true);
      this.scrollDir = 0;
      this.titleLineTimer = 2000;
      this.titleShownLine = 0;
      this.animTime = 0;
      upArrow.setAnimation(0, -1);
      downArrow.setAnimation(0, -1);
      if(this.layoutType == 101) {
         this.delayCounter = 400;
      }

   }

   /**
    * Call once per frame with the milliseconds elapsed. The result is null, or the pending event
    * array, which is returned only once and then cleared.
    */
   public final int[] update(int _elapsed) {
      if(this.layoutType == 100) {
         // The selected slot's large icon plays its animation only while the carousel is not
         // spinning.
         if(!slotIcons[slotTypes[selectedSlot]].isFinished() && !this.spinning) {
            slotIcons[slotTypes[selectedSlot]].update(_elapsed);
         }

         // Held keys act on every frame, but a move only starts when no spin is running, so each
         // spin moves the carousel one slot.
         if((this.keyHeld & 1) != 0) {
            if(!this.spinning) {
               icons[5].setFrame(1);
               --selectedSlot;
               int shift = 0;
               // At the first slot the shift stays 0, so scrollSlots starts no spin.
               if(selectedSlot < 0) {
                  selectedSlot = 0;
               } else {
                  shift = this.slotSpacing;
               }

               this.scrollSlots(shift, true);
            }
         } else if((this.keyHeld & 2) != 0) {
            // The carousel cannot move past the last slot or onto a locked slot.
            if(!this.spinning && hasNextSlot()) {
               icons[6].setFrame(1);
               ++selectedSlot;
               int shift = 0;
               if(selectedSlot >= 44) {
                  selectedSlot = 43;
               } else {
                  shift = -this.slotSpacing;
               }

               this.scrollSlots(shift, true);
            }
         }

         if(this.spinning) {
            // Advances 12.5 units per millisecond, so a spin takes about 330 ms; for example, 16
            // ms adds 16 * 12800 >> 10 = 200.
            this.spinProgress += _elapsed * 12800 >> 10;
            if(this.spinProgress >= 4096) {
               this.spinning = false;
            }
         }
      }

      if(this.layoutType == 101) {
         if(this.scrollingText) {
            this.scrollCounter += _elapsed;
            // The marquee moves one step each time more than 40 ms have built up; the counter
            // restarts at 0 rather than keeping the excess.
            if(this.scrollCounter > 40) {
               this.marqueeOffset += this.marqueeStep;
               this.scrollCounter = 0;
            }
         }

         this.delayCounter -= _elapsed;
         if(this.delayCounter < 0) {
            this.delayCounter = 0;
         }

         this.progressValue = Math.min(this.progressValue + _elapsed, 300);
      }

      this.animTime += _elapsed;
      // Masking to 28 bits keeps the time non-negative for the modulo in isBlinkOff.
      this.animTime &= 268435455;
      // Scrolls one text line's height every 300 ms. For example, with a 9-pixel font, 45 ms gives
      // 45 * 10 / 300 = 1 pixel and keeps 15 ms for the next frame.
      if(this.scrollDir != 0 && this.contentHeight > this.viewportHeight) {
         this.scrollRemainder += _elapsed;
         int step = this.scrollRemainder * (this.textFontHeight + 1) / 300;
         this.scrollRemainder -= step * 300 / (this.textFontHeight + 1);
         if(this.scrollDir == 2) {
            this.scrollOffset -= step;
         } else if(this.scrollDir == 1) {
            this.scrollOffset += step;
         }

         // A release that came before any scrolling frame still gets this one frame of movement
         // and then stops.
         if(this.scrollState == 2) {
            this.scrollDir = 0;
         } else {
            this.scrollState = 1;
         }

         // The offset is clamped between the top and the last full viewport of content.
         this.scrollOffset = Math.max(this.scrollOffset, 0);
         this.scrollOffset = Math.min(this.scrollOffset, this.contentHeight - this.viewportHeight);
      }

      if(this.hasTitle) {
         if(this.titleSprite != null) {
            this.titleSprite.update(_elapsed);
         }

         String[] lines = null;
         if(this.titleLines != null) {
            lines = this.titleLines;
         }

         // A wrapped title shows one line at a time, switching every 2000 ms.
         if(lines != null) {
            this.cycleTimer = this.titleLineTimer;
            this.cycleLine = this.titleShownLine;
            this.cycleShownLine(_elapsed, lines.length);
            this.titleShownLine = this.cycleLine;
            this.titleLineTimer = this.cycleTimer;
         }
      }

      for(int n = 0; n < this.itemCount; ++n) {
         if(this.itemSprites[n] != null && this.itemSprites[n] != null) {
            this.itemSprites[n].update(_elapsed);
         }

         if(this.valueSprites != null && this.valueSprites[n] != null) {
            this.valueSprites[n].update(_elapsed);
         }

         // Only the selected item cycles through its wrapped lines; the others show their first
         // line.
         if(n == this.selectedIndex && this.itemWrappedLines[n] != null) {
            this.cycleTimer = this.itemLineTimer;
            this.cycleLine = this.itemShownLine;
            this.cycleShownLine(_elapsed, this.itemWrappedLines[n].length);
            this.itemShownLine = this.cycleLine;
            this.itemLineTimer = this.cycleTimer;
         }
      }

      upArrow.update(_elapsed);
      downArrow.update(_elapsed);
      // In mode 1 an arrow shows animation 2 while the content scrolls in its direction.
      if(this.layoutType == 1) {
         int upAnimation = this.scrollDir == 2 ? 2 : 0;
         if(upAnimation != upArrow.getAnimation()) {
            upArrow.setAnimation(upAnimation, -1);
         }

         int downAnimation = this.scrollDir == 1 ? 2 : 0;
         if(downAnimation != downArrow.getAnimation()) {
            downArrow.setAnimation(downAnimation, -1);
         }
      }

      if(this.hasPendingEvent) {
         this.hasPendingEvent = false;
         return this.pendingResult;
      } else {
         return null;
      }
   }

   /**
    * The arguments set the top-left corner, and layout fields supply every size. The caller's clip
    * is saved first and restored at the end.
    */
   public final void paint(Graphics _g, int _scrollX, int _scrollY) {
      if(this.hasBorder) {
         _scrollX += 4;
         _scrollY += 4;
      }

      int clipX = _g.getClipX();
      int clipY = _g.getClipY();
      int clipWidth = _g.getClipWidth();
      int clipHeight = _g.getClipHeight();
      int titleLeft = 0;
      int titleTop = 0;
      int titleWidth = 0;
      int titleBarHeight = 0;
      int boxX = _scrollX;
      int boxY = _scrollY;
      int boxWidth = this.width;
      int boxHeight = this.height;
      if(this.hasTitle) {
         // A title at the top spans the full view width from the screen origin; otherwise it sits
         // at the menu's own corner and width.
         if(this.titleAtTop) {
            titleLeft = 0;
            titleTop = 0;
            titleWidth = this.viewWidth;
         } else {
            titleLeft = _scrollX;
            titleTop = _scrollY;
            titleWidth = this.width;
         }

         titleBarHeight = this.titleHeight;
      }

      if(this.hasTitle) {
         if(this.layoutType == 101) {
            // In mode 101 the title slides down into place as delayCounter falls. For example, a
            // delay of 200 with a 20-pixel title puts it 10 pixels above its rest position.
            titleTop -= this.titleHeight * this.delayCounter / 400;
         }

         if(this.hasTitleBar) {
            _g.setClip(titleLeft, titleTop, titleWidth, titleBarHeight);
            _g.setClip(0, 0, 240, 320);
            // The title bar is painted across the whole 240-pixel width in 2-pixel bands, and the
            // box below it is shortened by the bar.
            fillGradient(_g, 0, titleTop, 240, titleBarHeight, this.titleBgColor, this.highlightColor, 2);
            boxY += titleBarHeight;
            boxHeight -= titleBarHeight;
         }
      }

      if(this.hasBackground) {
         _g.setClip(boxX, boxY, boxWidth, boxHeight);
         fillGradient(_g, boxX, boxY, boxWidth, boxHeight, this.backgroundColor, this.secondaryColor, 1);
      }

      if(this.hasBorder) {
         // When the title sits inside the menu, the frame also encloses the title bar.
         if(!this.titleAtTop && this.hasTitleBar) {
            boxY -= titleBarHeight;
            boxHeight += titleBarHeight;
         }

         boxX -= 4;
         boxY -= 4;
         boxWidth += 8;
         boxHeight += 8;
         int oldClipX = _g.getClipX();
         int oldClipY = _g.getClipY();
         int oldClipWidth = _g.getClipWidth();
         int oldClipHeight = _g.getClipHeight();
         _g.setClip(boxX, boxY, boxWidth, boxHeight);
         // The frame is three rectangles in colour 255 with a background-coloured rectangle in
         // between them.
         _g.setColor(255);
         _g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
         _g.drawRect(boxX + 1, boxY + 1, boxWidth - 3, boxHeight - 3);
         _g.drawRect(boxX + 3, boxY + 3, boxWidth - 7, boxHeight - 7);
         _g.setColor(this.backgroundColor);
         _g.drawRect(boxX + 2, boxY + 2, boxWidth - 5, boxHeight - 5);
         _g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
      }

      int listTop = _scrollY;
      if(this.hasTitle) {
         int titleDrawX = titleLeft + this.titleX;
         // The title is drawn below titleIcon's height, so setTitleIcon must run before a titled
         // menu paints.
         int titleDrawY = titleTop + titleIcon.getHeight();
         _g.setClip(titleDrawX, titleDrawY, titleWidth, this.titleHeight);
         // Index -2 tells the helpers to draw the title rather than an item.
         this.paintItemValue(_g, -2, titleDrawX, titleDrawY, this.iconWidth, titleBarHeight);
         this.paintItemText(_g, -2, titleDrawX + this.iconWidth, titleDrawY, this.titleTextWidth, titleBarHeight);
         listTop += this.titleHeight;
      }

      _g.setClip(_scrollX, listTop, this.width, this.height - this.titleHeight);
      // With alignStyle bit 2, content shorter than the viewport is centred vertically.
      if((this.alignStyle & 2) != 0 && this.contentHeight < this.viewportHeight) {
         _scrollY += this.viewportHeight - this.contentHeight >> 1;
      }

      if(this.layoutType == 100) {
         _g.setClip(0, 0, 240, 320);
         if(digitSprite != null) {
            // Five score icons sit three quarters of an icon width apart, centred across the
            // screen under the title.
            int step = 3 * digitSprite.getWidth() >> 2;
            drawSlotPercent(_g, (digitSprite.getWidth() >> 1) + (240 - step * 5 >> 1), this.titleHeight + 4, step, selectedSlot);
         }

         // Icons 5 and 6, the ones tied to keys 52 and 54, switch to frame 2 at the ends of the
         // carousel, and each is only drawn when a move that way is possible.
         if(selectedSlot == 43) {
            icons[6].setFrame(2);
         }

         if(selectedSlot == 0) {
            icons[5].setFrame(2);
         }

         if(selectedSlot > 0) {
            icons[5].drawAt(contentLeft, 0);
         }

         if(hasNextSlot()) {
            icons[6].drawAt(240 - contentLeft, 0);
         }

         // Positions are taken relative to the selected slot, so it lands at slotX, slotY and the
         // others follow along the arc.
         int baseY = this.arcY(slotAngles[selectedSlot]);
         int baseX = selectedSlot * this.slotWidth;
         icons[4].draw(_g, this.slotX, this.slotY);

         for(int n = 0; n < 44; ++n) {
            // The selected slot gets its animated large icon instead, except during a spin, when
            // every slot slides.
            if(selectedSlot != n || this.spinning) {
               int offsetX = n * this.slotWidth;
               int offsetY = this.arcY(slotAngles[n]);
               int drawX = this.slotX + (offsetX - baseX);
               int drawY = this.slotY + (offsetY - baseY);
               if(this.spinning) {
                  // During a spin each slot slides from the place it held before the shift to its
                  // new place.
                  int fromX = (n - this.spinDirection) * this.slotWidth;
                  int fromY = this.arcY(slotAngles[n] - this.spinDirection * this.slotSpacing);
                  int startX = this.slotX + (fromX - baseX);
                  int startY = this.slotY + (fromY - baseY);
                  drawX = MathUtil.lerp(startX, drawX, this.spinProgress);
                  drawY = MathUtil.lerp(startY, drawY, this.spinProgress);
               }

               icons[slotTypes[n]].draw(_g, drawX, drawY);
            }
         }

         if(!this.spinning) {
            slotIcons[slotTypes[selectedSlot]].drawAt(this.slotX, this.slotY);
         }
      }

      if(this.layoutType == 101) {
         if(this.selectedIndex != -1) {
            // The selected label appears only after the entry delay; a label too wide for the
            // screen scrolls within a clip from x 5 to 235.
            if(this.itemWrappedLines[this.selectedIndex] != null && this.delayCounter <= 0) {
               if(this.scrollingText) {
                  _g.setClip(5, 0, 230, 320);
                  this.titleFont.drawString(_g, this.itemWrappedLines[this.selectedIndex][0], this.textStartX + this.marqueeOffset + 5, 0, 17);
                  // The marquee runs left until it has shown the label's far end, then turns back
                  // to 0 and turns again. Each turn takes 80 ms off the counter, so the 40 ms
                  // threshold holds it still for about 120 ms.
                  if(this.marqueeStep < 0 && this.marqueeOffset < this.textOverflow - 5) {
                     this.marqueeStep = -this.marqueeStep;
                     this.marqueeOffset = this.textOverflow - 5;
                     this.scrollCounter -= 80;
                  } else if(this.marqueeStep > 0 && this.marqueeOffset > 0) {
                     this.marqueeStep = -this.marqueeStep;
                     this.marqueeOffset = 0;
                     this.scrollCounter -= 80;
                  }
               } else {
                  _g.setClip(0, 0, 240, 320);
                  this.titleFont.drawString(_g, this.itemWrappedLines[this.selectedIndex][0], 120, 0, 17);
               }
            }

            // swing rises from -15 to 0 as progressValue goes from 0 to 300. The arc therefore
            // starts 15 degrees off 45, on the side set by the last move's direction, and settles
            // at 45.
            int swing = 15 * this.progressValue / 300 - 15;
            int angle;
            if(this.reverseDirection) {
               angle = 45 - swing;
            } else {
               angle = swing + 45;
            }

            // step back three places before the selected item, counting only items with sprites
            int index = this.selectedIndex;
            int skipped = 0;

            // Slots before the first item still count, so index can end up negative, and those arc
            // places are left empty.
            while(skipped < 3) {
               if(--index >= 0) {
                  if(this.itemSprites[index] != null) {
                     ++skipped;
                  }
                  continue;
               }

               ++skipped;
            }

            // Draws one sprite every 15 degrees up to 135. Starting at 45 that is seven places;
            // items without a sprite are skipped without using a place.
            while(angle <= 135) {
               if(this.itemSprites != null) {
                  if(index >= 0 && index < this.itemSprites.length) {
                     if(this.itemSprites[index] != null) {
                        int frame;
                        if(this.itemFlags[index] == 0) {
                           frame = this.selectedIndex == index?1:0;
                        } else {
                           frame = 2;
                        }

                        if(frame != this.itemSprites[index].getAnimation()) {
                           this.itemSprites[index].setAnimation(frame, -2);
                        }

                        // Degrees are converted to the 65536-per-turn phase passed to TrigTable,
                        // and the results are scaled by 225 and shifted down 15 bits.
                        int phase = (angle << 16) / 360;
                        int dx = TrigTable.cos(phase) * 225 >> 15;
                        int dy = (TrigTable.sin(phase) * 225 >> 15) - 225;
                        if(!this.isBlinkOff(index)) {
                           this.itemSprites[index].draw(_g, 120 - dx, 232 - dy);
                        }

                        angle += 15;
                     }
                  } else {
                     angle += 15;
                  }

                  ++index;
               }
            }

            overlay.drawKeyBar(_g, 0);
         }
      } else if(this.layoutType == 0) {
         // In mode 0 only rows that fit entirely in the viewport are drawn.
         for(int n = 0; n < this.itemCount; ++n) {
            int itemX = _scrollX + contentLeft + this.itemBounds[n << 2];
            int itemY = this.itemBounds[(n << 2) + 1] - this.scrollOffset;
            int itemWidth = this.itemBounds[(n << 2) + 2];
            int itemHeight = this.itemBounds[(n << 2) + 3];
            if(itemY >= 0 && itemY + itemHeight <= this.viewportHeight) {
               int drawY = itemY + (_scrollY + this.contentTop);
               _g.setClip(_scrollX + contentLeft, _scrollY + this.contentTop, this.contentWidth, this.viewportHeight);
               this.paintItem(_g, n, itemX, drawY, itemWidth, itemHeight, _scrollX);
            }
         }
      } else if(this.layoutType == 1) {
         // Mode 1 also draws partly visible items, and the viewport clip cuts them.
         for(int n = 0; n < this.itemCount; ++n) {
            int itemX = contentLeft + this.itemBounds[n << 2];
            int itemY = this.contentTop + this.itemBounds[(n << 2) + 1] - this.scrollOffset;
            int itemWidth = this.itemBounds[(n << 2) + 2];
            int itemHeight = this.itemBounds[(n << 2) + 3];
            if(itemY + itemHeight >= this.contentTop && itemY < this.contentTop + this.viewportHeight) {
               _g.setClip(_scrollX + contentLeft, _scrollY + this.contentTop, this.contentWidth, this.viewportHeight);
               this.paintItem(_g, n, _scrollX + itemX, _scrollY + itemY, itemWidth, itemHeight, _scrollX);
            }
         }
      }

      if(this.layoutType != 101) {
         boolean canScrollUp = this.scrollOffset > 0;
         boolean canScrollDown = this.scrollOffset + this.viewportHeight < this.contentHeight;
         // An arrow shows while more content lies that way, or while its animation 1 (started by a
         // move in handleKey) is playing.
         boolean showUp = canScrollUp | upArrow.getAnimation() == 1;
         boolean showDown = canScrollDown | downArrow.getAnimation() == 1;
         if(showUp) {
            int centerX = _scrollX + this.arrowCenterX;
            int centerY = _scrollY + this.upArrowY;
            int arrowX = centerX - (upArrow.getWidth() >> 1);
            int arrowY = centerY - (upArrow.getHeight() >> 1);
            // The caller's clip is restored, so arrows outside the content viewport are not cut
            // off.
            _g.setClip(clipX, clipY, clipWidth, clipHeight);
            upArrow.draw(_g, arrowX + upArrow.getOffsetX(), arrowY + upArrow.getOffsetY());
         }

         if(showDown) {
            int centerX = _scrollX + this.arrowCenterX;
            int centerY = _scrollY + this.downArrowY;
            int arrowX = centerX - (downArrow.getWidth() >> 1);
            int arrowY = centerY - (downArrow.getHeight() >> 1);
            _g.setClip(clipX, clipY, clipWidth, clipHeight);
            downArrow.draw(_g, arrowX + downArrow.getOffsetX(), arrowY + downArrow.getOffsetY());
         }
      }

      _g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public final void paint(Graphics _g) {
      this.paint(_g, this.offsetX, this.offsetY);
   }

   /**
    * _type 0 is a press, 1 a release and 3 a key compared with keyCodes. Input changes state at
    * once, but the event is only stored and reaches the caller through the next update.
    */
   public final void handleKey(int _keycode, int _type) {
      // While the overlay shows a popup, keys are ignored in every mode except mode 1.
      if(overlay.popup == null || this.layoutType == 1) {
         int _event = -1;
         // A new event is dropped while the previous one has not been collected by update.
         if(!this.hasPendingEvent) {
            switch(_type) {
            case 0:
               int gameKey = Display2.mapKey(_keycode);
               // In mode 0, keys 52 and 54 change the value of a selected value or slider item
               // that is not flagged 1. Sliders clamp to 0..count-1 and value items wrap; for
               // example, with a count of 3, index 0 minus one becomes (-1 + 3) % 3 = 2.
               if(this.layoutType == 0 && this.selectedIndex != -1 && (this.itemKinds[this.selectedIndex] == 4 || this.itemKinds[this.selectedIndex] == 5) && this.itemFlags[this.selectedIndex] != 1) {
                  int oldValue = this.valueIndices[this.selectedIndex];
                  if(gameKey == 52) {
                     --this.valueIndices[this.selectedIndex];
                  } else if(gameKey == 54) {
                     ++this.valueIndices[this.selectedIndex];
                  }

                  if(this.itemKinds[this.selectedIndex] == 4) {
                     this.valueIndices[this.selectedIndex] = Math.max(Math.min(this.valueIndices[this.selectedIndex], this.valueCounts[this.selectedIndex] - 1), 0);
                  } else {
                     this.valueIndices[this.selectedIndex] = (this.valueIndices[this.selectedIndex] + this.valueCounts[this.selectedIndex]) % this.valueCounts[this.selectedIndex];
                  }

                  // An event is raised only when the value actually changed.
                  if(this.valueIndices[this.selectedIndex] != oldValue) {
                     _event = 1;
                  }
               }

               // In the slot mode, keys 52 and 54 only set the held bits that update acts on. Key
               // 53 chooses an unlocked slot, but when GameScreen's mode is not 0, slots of kind 2
               // or 3 are refused.
               if(this.layoutType == 100) {
                  if(gameKey == 52) {
                     this.keyHeld |= 1;
                  } else if(gameKey == 54) {
                     this.keyHeld |= 2;
                  } else if(gameKey == 53 && slotTypes[selectedSlot] != 0) {
                     _event = 1;
                     if(GameScreen.getMode() != 0 && (slotTypes[selectedSlot] == 2 || slotTypes[selectedSlot] == 3)) {
                        _event = -1;
                     }
                  }
               } else if(gameKey == 53) {
                  // Modes other than 0 and 101 report key 53 as event 0 carrying keyCodes[0].
                  if(this.layoutType != 0 && this.layoutType != 101) {
                     _event = 0;
                     _keycode = this.keyCodes[0];
                  } else if(this.selectedIndex != -1 && this.itemFlags[this.selectedIndex] != 1) {
                     if(this.itemKinds[this.selectedIndex] == 0) {
                        _event = 1;
                     } else if(this.itemKinds[this.selectedIndex] == 5 || this.itemKinds[this.selectedIndex] == 4) {
                        this.valueIndices[this.selectedIndex] = (this.valueIndices[this.selectedIndex] + 1) % this.valueCounts[this.selectedIndex];
                        _event = 1;
                     }
                  }
               } else if((gameKey == 50 && this.layoutType != 101) || (this.layoutType == 101 && gameKey == 52)) {
                  if(this.layoutType == 101) {
                     this.reverseDirection = false;
                     this.progressValue = 0;
                  }

                  if(this.layoutType != 0 && this.layoutType != 101) {
                     // Mode 1 starts a continuous scroll that update performs until the key is
                     // released.
                     if(this.layoutType == 1) {
                        this.scrollDir = 2;
                        this.scrollState = 0;
                     }
                  } else {
                     int target = this.prevSelectable(this.selectedIndex);
                     if(target != -1) {
                        this.selectItem(target);
                        if(this.scrollOffset > 0) {
                           upArrow.setAnimation(1, 1);
                        }

                        // onShow rebinds the soft keys, since the newly selected item's flag may
                        // hide the key-0 soft key.
                        this.onShow(true);
                     }
                  }

                  // The marquee settings are recalculated for the newly selected label.
                  this.prepareTitleScroll();
               } else if((gameKey == 56 && this.layoutType != 101) || (this.layoutType == 101 && gameKey == 54)) {
                  if(this.layoutType == 101) {
                     this.reverseDirection = true;
                     this.progressValue = 0;
                  }

                  if(this.layoutType != 0 && this.layoutType != 101) {
                     if(this.layoutType == 1) {
                        this.scrollDir = 1;
                        this.scrollState = 0;
                     }
                  } else {
                     int target = this.nextSelectable(this.selectedIndex);
                     if(target != -1) {
                        this.selectItem(target);
                        if(this.scrollOffset + this.viewportHeight < this.contentHeight) {
                           downArrow.setAnimation(1, 1);
                        }

                        this.onShow(true);
                     }
                  }

                  this.prepareTitleScroll();
               }
               break;
            // A release resets both carousel arrow icons to frame 0 and completes the scroll
            // handshake with update.
            case 1:
               if(icons != null) {
                  icons[5].setFrame(0);
                  icons[6].setFrame(0);
               }

               if(this.scrollState == 1) {
                  this.scrollDir = 0;
               } else {
                  this.scrollState = 2;
               }

               if(this.layoutType == 100) {
                  int releasedKey = Display2.mapKey(_keycode);
                  if(releasedKey == 52) {
                     this.keyHeld &= ~1;
                  } else if(releasedKey == 54) {
                     this.keyHeld &= ~2;
                  }
               }
               break;
            case 3:
               if(this.layoutType == 100) {
                  // keyCodes[1] reports event 0, and keyCodes[0] chooses the selected slot under
                  // the same kind rule as key 53.
                  if(_keycode == this.keyCodes[1]) {
                     _event = 0;
                  } else if(_keycode == this.keyCodes[0] && slotTypes[selectedSlot] != 0) {
                     _event = 1;
                     if(GameScreen.getMode() != 0 && (slotTypes[selectedSlot] == 2 || slotTypes[selectedSlot] == 3)) {
                        _event = -1;
                     }
                  }
               } else if(this.layoutType != 0 && this.layoutType != 101) {
                  _event = 0;
               } else {
                  if(_keycode == this.keyCodes[1]) {
                     _event = 0;
                  }

                  // keyCodes[0] on an unflagged item reports it as chosen, stepping value and
                  // slider items forward first.
                  if(this.selectedIndex != -1 && this.itemFlags[this.selectedIndex] != 1 && _keycode == this.keyCodes[0]) {
                     if(this.itemKinds[this.selectedIndex] == 4 || this.itemKinds[this.selectedIndex] == 5) {
                        this.valueIndices[this.selectedIndex] = (this.valueIndices[this.selectedIndex] + 1) % this.valueCounts[this.selectedIndex];
                     }

                     _event = 1;
                  }
               }
            }
         }

         // Event 1 carries the selected item's return code and event 0 carries the key code.
         if(_event != -1) {
            this.hasPendingEvent = true;
            this.pendingResult[0] = _event;
            if(_event == 1) {
               this.pendingResult[1] = this.itemReturnCodes[this.selectedIndex];
            } else {
               this.pendingResult[1] = _keycode;
            }
         }

      }
   }

   public final void selectItem(int _n) {
      this.selectedIndex = this.nextSelectable(_n - 1);
      if(this.selectedIndex != -1) {
         this.itemShownLine = 0;
         this.itemLineTimer = 2000;
         if(this.contentHeight > this.viewportHeight && this.layoutType != 101) {
            int firstLine = this.scrollOffset / this.lineHeight;
            int totalLines = this.contentHeight / this.lineHeight;
            int itemLine = this.itemBounds[(_n << 2) + 1] / this.lineHeight;
            firstLine = Math.max(firstLine, itemLine - (this.visibleCount >> 1));
            firstLine = Math.min(firstLine, itemLine - (this.visibleCount - 1 >> 1));
            firstLine = Math.max(firstLine, 0);
            firstLine = Math.min(firstLine, totalLines - this.visibleCount);
            this.scrollOffset = firstLine * this.lineHeight;
         } else {
            this.scrollOffset = 0;
         }

      }
   }

   public final int getSelectedIndex() {
      return this.selectedIndex;
   }

   /**
    * Sets the value directly, with no clamping or wrapping; the index must stay below that item's
    * count, since paint reads arrays with it.
    */
   public final void setValueIndex(int _n, int _value) {
      this.valueIndices[_n] = _value;
   }

   public final int getValueIndex(int _n) {
      return this.valueIndices[_n];
   }

   /**
    * Each channel is interpolated in a straight line, from _color1 at row 0 toward _color2 at row
    * _height - 1, one band of _band rows at a time; the last band is cut to fit. Equal colours
    * become a single fill.
    */
   private static void fillGradient(Graphics _g, int _x, int _y, int _width, int _height, int _color1, int _color2, int _band) {
      if(_color1 != _color2) {
         int red = _color1 >> 16 & 255;
         int green = _color1 >> 8 & 255;
         int blue = _color1 & 255;
         int redDelta = (_color2 >> 16 & 255) - red;
         int greenDelta = (_color2 >> 8 & 255) - green;
         int blueDelta = (_color2 & 255) - blue;

         for(int row = 0; row < _height; row += _band) {
            if(row + _band > _height) {
               _band = _height - row;
            }

            _g.setColor(red + row * redDelta / (_height - 1), green + row * greenDelta / (_height - 1), blue + row * blueDelta / (_height - 1));
            _g.fillRect(_x, _y + row, _width, _band);
         }

      } else {
         _g.setColor(_color1);
         _g.fillRect(_x, _y, _width, _height);
      }
   }

   private void cycleShownLine(int _elapsed, int _lineCount) {
      this.cycleTimer -= _elapsed;
      if(this.cycleTimer < 0) {
         ++this.cycleLine;
         if(this.cycleLine >= _lineCount) {
            this.cycleLine = 0;
         }

         this.cycleTimer += 2000;
      }

   }

   private void paintItem(Graphics _g, int _n, int _scrollX, int _scrollY, int _width, int _height, int _marginX) {
      int textWidth = this.itemTextWidths[_n];
      int textShift = this.itemLeftWidths[_n];
      // In mode 1 the text starts at the item's left edge, because wrapText already indented the
      // lines beside the image.
      if(this.layoutType == 1 && textWidth > 0) {
         textShift = 0;
      } else if(this.layoutType == 0 && _n == this.selectedIndex) {
         // Without a bar sprite the selected row gets a solid bar. With one, the bar is tiled
         // across the screen: frame 0 is the top cap, frame 2 the bottom cap, and frame 1 repeats
         // in between.
         if(barBackground == null) {
            _g.setColor(this.selectionColor);
            _g.fillRect(_marginX + contentLeft, _scrollY, this.contentWidth, _height);
         } else {
            int tileWidth = barBackground.getFrameWidth();
            int tileX = tileWidth >> 1;

            for(int x = 0; x < 240; x += tileWidth) {
               _g.setClip(0, 0, 240, 320);
               barBackground.setFrame(0);
               int topHeight = barBackground.getFrameHeight();
               barBackground.drawAt(tileX, _scrollY + topHeight);
               barBackground.setFrame(2);
               int bottomHeight = barBackground.getFrameHeight();
               barBackground.drawAt(tileX, _scrollY + _height - bottomHeight);
               _g.setClip(0, _scrollY + topHeight, 240, _height - topHeight - bottomHeight);
               barBackground.setFrame(1);

               for(int y = 0; y < _height - topHeight - bottomHeight; y += barBackground.getFrameHeight()) {
                  barBackground.drawAt(tileX, _scrollY + topHeight + y);
               }

               tileX += tileWidth;
            }

            _g.setClip(0, _scrollY, this.viewWidth, _height);
         }
      }

      // During a blink-off phase the row's content is skipped, but its selection bar is still
      // drawn.
      if(this.isBlinkOff(_n)) {
         return;
      }

      this.paintItemValue(_g, _n, _scrollX, _scrollY, this.itemLeftWidths[_n], _height);
      this.paintItemText(_g, _n, _scrollX + textShift, _scrollY, textWidth, _height);
      if(this.itemKinds[_n] == 5) {
         // The value column sits at the right edge of the row: first the value icon, centred in
         // its width, then the label 5 pixels further right.
         int labelWidth = this.valueAreaWidths[_n];
         int valueWidth = this.valueWidths[_n];
         int valueX = _scrollX + _width - labelWidth - valueWidth;
         int value = this.valueIndices[_n];
         Image image;
         if(this.valueImages[_n] != null && (image = this.valueImages[_n][value]) != null) {
            _g.drawImage(image, valueX + (valueWidth >> 1), _scrollY + (_height >> 1), 3);
         }

         if(this.valueSprites[_n] != null) {
            Animation sprite = this.valueSprites[_n];
            if(value != sprite.getAnimation()) {
               sprite.setAnimation(value, -1);
            }

            sprite.draw(_g, valueX + sprite.getOffsetX() + (valueWidth - sprite.getWidth() >> 1), _scrollY + sprite.getOffsetY() + (_height - sprite.getHeight() >> 1));
         }

         String label;
         if(this.valueLabels[_n] != null && (label = this.valueLabels[_n][value]) != null) {
            int labelX = valueX + valueWidth + 5;
            int labelY = _scrollY + (_height - this.itemFontHeight >> 1);
            this.itemFont.drawString(_g, label, labelX, labelY, 20);
         }

         return;
      }

      if(this.itemKinds[_n] == 4) {
         int sliderX = _scrollX + _width - this.valueAreaWidths[_n] - this.valueWidths[_n];
         int steps = this.valueCounts[_n] - 1;
         int value = this.valueIndices[_n];

         // Bar heights grow in proportion to their step; for example, a 12-pixel font with 4 steps
         // gives 3, 6, 9 and 12. Bars up to the current value use the filled colour.
         for(int step = 1; step <= steps; ++step) {
            int barX = sliderX + (step - 1 << 3) + 5;
            int baseY = _scrollY + (_height + this.itemFontHeight >> 1);
            int barHeight = this.itemFontHeight * step / steps;
            if(value >= step) {
               _g.setColor(16756513);
            } else {
               _g.setColor(1076624);
            }

            _g.fillRect(barX, baseY - barHeight, 7, barHeight);
            _g.setColor(20684);
            _g.drawRect(barX, baseY - barHeight, 6, barHeight - 1);
         }
      }

   }

   /**
    * Chooses a state, then uses it as the image index and as the sprite animation. State 0 is
    * normal, 1 selected, 2 flagged, and 3 a value or slider at index 0. Mode 1 items and the title
    * always use state 0.
    */
   private void paintItemValue(Graphics _g, int _n, int _scrollX, int _scrollY, int _width, int _height) {
      boolean _title = _n == -2;
      int _flags;
      if(!_title && this.layoutType != 1) {
         if(this.itemFlags[_n] == 0) {
            _flags = this.selectedIndex == _n?1:0;
         } else {
            _flags = 2;
         }

         if((this.itemKinds[_n] == 5 || this.itemKinds[_n] == 4) && this.valueIndices[_n] == 0) {
            _flags = 3;
         }
      } else {
         _flags = 0;
      }

      Image _ptr = null;
      if(_title) {
         _ptr = this.titleImage;
      } else if(this.itemImages[_n] != null) {
         _ptr = this.itemImages[_n][_flags];
      }

      if(_ptr != null) {
         int imageX = _scrollX + (_width - _ptr.getWidth() >> 1);
         int imageY = _scrollY;
         // When mode 1 text runs past the indented lines, the icon is centred on those lines. For
         // example, 2 lines with a 9-pixel font span 19 pixels, which becomes 20 for a 20-pixel
         // image, giving no offset. Otherwise the icon is top-aligned.
         if(!_title && this.layoutType != 0) {
            if(this.itemWrappedLines[_n] != null && this.itemWrappedLines[_n].length > this.itemLineCounts[_n]) {
               int span = this.itemLineCounts[_n] * (this.textFontHeight + 1) - 1;
               if(_ptr.getHeight() > span) {
                  ++span;
               }

               imageY += span - _ptr.getHeight() >> 1;
            }
         } else {
            imageY += _height - _ptr.getHeight() >> 1;
         }

         _g.drawImage(_ptr, imageX, imageY, 20);
      }

      Animation _sprite;
      if(_title) {
         _sprite = this.titleSprite;
      } else {
         _sprite = this.itemSprites[_n];
      }

      if(_sprite != null) {
         if(_flags != _sprite.getAnimation()) {
            _sprite.setAnimation(_flags, -2);
         }

         int spriteX = _scrollX + (_width - _sprite.getWidth() >> 1);
         int spriteY = _scrollY;
         if(!_title && this.layoutType != 0) {
            if(this.itemWrappedLines[_n] != null && this.itemWrappedLines[_n].length > this.itemLineCounts[_n]) {
               int span = this.itemLineCounts[_n] * (this.textFontHeight + 1) - 1;
               if(_sprite.getHeight() > span) {
                  ++span;
               }

               spriteY += span - _sprite.getHeight() >> 1;
            }
         } else {
            spriteY += _height - _sprite.getHeight() >> 1;
         }

         _sprite.draw(_g, spriteX + _sprite.getOffsetX(), spriteY + _sprite.getOffsetY());
      }

   }

   private void paintItemText(Graphics _g, int _n, int _scrollX, int _scrollY, int _width, int _height) {
      String[] _text;
      if(_n == -2) {
         _text = this.titleLines;
         // The title text always starts at y 0, raised by a third of the digit sprite's height in
         // the slot mode, and is clipped to the title band.
         _scrollY = 0;
         if(digitSprite != null) {
            _scrollY = this.layoutType == 100?-digitSprite.getHeight() / 3:0;
         }

         _g.setClip(0, 0, this.viewWidth, this.titleHeight);
      } else {
         _text = this.itemWrappedLines[_n];
      }

      if(_text != null) {
         _scrollX += 5;
         int fontHeight = this.textFontHeight;
         BitmapFont font = textFont;
         if(_n == -2) {
            fontHeight = this.titleFontHeight;
            font = this.titleFont;
         } else if(this.layoutType == 0) {
            fontHeight = this.itemFontHeight;
            font = this.itemFont;
         }

         // Mode 1 draws only the lines that cross the clip. For example, with a 10-pixel step, the
         // item at y 50 and a clip from 75 that is 40 high, first is 2, remaining is 45 and last
         // is 7, capped by the number of lines.
         if(_n != -2 && this.layoutType == 1) {
            int step = fontHeight + 1;
            int clipTop = _g.getClipY();
            int clipHeight = _g.getClipHeight();
            int first = 0;
            if(_scrollY < clipTop) {
               first = (clipTop - _scrollY) / step;
            }

            int remaining = clipTop + clipHeight - (_scrollY + first * step);
            int last = Math.min(first + (remaining == 0 ? 0 : (remaining - 1) / step + 1), this.itemWrappedLines[_n].length);
            int indentWidth = 0;
            int indentLines = 0;
            if(this.layoutType == 1) {
               indentWidth = this.itemLeftWidths[_n];
               indentLines = this.itemLineCounts[_n];
            }

            for(int line = first; line < last; ++line) {
               String text = this.itemWrappedLines[_n][line];
               int lineX = _scrollX;
               int lineY = _scrollY + step * line;
               if(line < indentLines) {
                  lineX += indentWidth;
               } else if((this.alignStyle & 1) != 0) {
                  lineX += (_width - font.stringWidth(text) >> 1) - 5;
               }

               font.drawString(_g, text, lineX, lineY, 20);
            }
         } else {
            int lineY = _scrollY + (_height - fontHeight >> 1);
            int line = 0;
            if(_n == -2) {
               line = this.titleShownLine;
            } else if(_n == this.selectedIndex) {
               line = this.itemShownLine;
            }

            font.drawString(_g, _text[line], _scrollX, lineY, 20);
         }
      }

   }

   /**
    * Rebinds the soft keys: key 0 is hidden when the selected item is flagged 1. Mode 1 also
    * returns to the top, and the slot mode recounts its slots.
    */
   public final void onShow(boolean _clear) {
      Display2.clearSoftKeys();
      int flag = 0;
      if(this.itemFlags != null && this.selectedIndex < this.itemFlags.length && this.selectedIndex != -1) {
         flag = this.itemFlags[this.selectedIndex];
      }

      if(this.keyCodes[0] != -1 && flag != 1) {
         Display2.setSoftKey(this.keyCodes[0], 0);
      }

      if(this.keyCodes[1] != -1) {
         Display2.setSoftKey(this.keyCodes[1], 0);
      }

      if(this.layoutType == 1) {
         this.scrollOffset = 0;
      }

      this.itemLineTimer = 2000;
      if(this.layoutType == 100) {
         this.refreshSlots(false);
      }

   }

   /**
    * Searches forward from _n + 1, wrapping, and checks _n itself last; -1 starts at item 0.
    * Returns -1 when no item is selectable.
    */
   private int nextSelectable(int _n) {
      if(this.itemCount == 0) {
         return -1;
      }

      int remaining = this.itemCount;

      do {
         _n = (_n + 1) % this.itemCount;
         if(remaining-- <= 0) {
            return -1;
         }
      } while(!this.isSelectable(_n));

      return _n;
   }

   /**
    * Searches backward, wrapping; -1 is treated as 0, so the search then starts at the last item.
    */
   private int prevSelectable(int _n) {
      if(this.itemCount == 0) {
         return -1;
      }

      if(_n == -1) {
         _n = 0;
      }

      int remaining = this.itemCount;

      do {
         _n = (_n + this.itemCount - 1) % this.itemCount;
         if(remaining-- <= 0) {
            return -1;
         }
      } while(!this.isSelectable(_n));

      return _n;
   }

   private boolean isSelectable(int _n) {
      // Only kinds 0 (plain), 4 (slider) and 5 (value) can be selected.
      if(this.itemKinds[_n] != 0 && this.itemKinds[_n] != 4 && this.itemKinds[_n] != 5) {
         return false;
      } else {
         return true;
      }
   }

   // Splits the text at literal "\n" markers and wraps it with currentFont, breaking at spaces or else after '.' or '/'.
   private static String[] wrapText(String _str, int _width, int _indentWidth, int _indentLines) {
      char[] breakChars = {'.', '/'};
      BitmapFont font = currentFont;
      // An outlined font needs 2 pixels of extra room. An empty string still produces one empty
      // line.
      int maxWidth = _width - (font.outlined?2:0);
      int start = 0;
      int end = 0;
      int length = _str.length();
      Vector lines = new Vector();
      int lineCount = 0;
      if(_str.length() == 0) {
         lines.addElement(_str);
      }

      while(end < length) {
         // Each part between two-character markers is wrapped on its own, so a marker always
         // starts a new line.
         if((end = _str.indexOf("\\n", start)) == -1) {
            end = length;
         }

         boolean lastPart = false;

         while(!lastPart) {
            int pos = start;
            int lineWidth = 0;
            int lastSpace = -1;
            int limit = maxWidth;
            // The first _indentLines lines lose the indent width, leaving room for the item's
            // image.
            if(lineCount < _indentLines) {
               limit -= _indentWidth;
            }

            // Characters are added until the width goes over the limit, so pos ends one character
            // past the last one that fits.
            while(lineWidth <= limit && pos < end) {
               char ch = _str.charAt(pos);
               lineWidth += currentFont.font.charWidth(ch);
               ++pos;
               if(ch == ' ') {
                  lastSpace = pos;
               }
            }

            if(pos == end && lineWidth <= limit) {
               lastPart = true;
            } else if(lastSpace != -1) {
               pos = lastSpace - 1;
            } else {
               // With no space, the line breaks just after the last '.' or '/' that fits, or else
               // mid-word at the last character that fits.
               --pos;
               boolean found = false;

               for(int k = pos; k > start && !found; --k) {
                  char ch = _str.charAt(k);
                  int b = breakChars.length;

                  while(--b >= 0 && !found) {
                     if(ch == breakChars[b]) {
                        pos = k + 1;
                        found = true;
                     }
                  }
               }
            }

            lines.addElement(_str.substring(start, pos));
            ++lineCount;
            if(lastPart && pos < length) {
               // Steps over the two-character marker into the next part.
               pos += 2;
            } else if(lastSpace != -1) {
               ++pos;
            }

            start = pos;
         }
      }

      String[] result = new String[lines.size()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = (String)lines.elementAt(i);
      }

      currentFont = null;
      return result;
   }

   /**
    * Clears every item, which also releases the item and value sprites, then releases the title
    * sprite.
    */
   public final void dispose() {
      if(this.itemKinds != null) {
         for(int i = 0; i < this.itemCount; ++i) {
            this.clearItem(i);
         }
      }

      if(this.titleSprite != null) {
         this.titleSprite.release();
      }

   }

   public final void setItemPattern(int _n, int[] _patterns) {
      if(this.itemPatterns == null) {
         this.itemPatterns = new int[this.itemCount][];
      }

      this.itemPatterns[_n] = _patterns;
   }

   /**
    * Walks the pattern until animTime modulo its total falls inside an entry; entries at odd
    * positions are off phases. For example, with {500, 250}, time 600 lands in entry 1, so the
    * item is hidden.
    */
   private boolean isBlinkOff(int _n) {
      if(this.itemPatterns == null) {
         return false;
      } else {
         int[] pattern;
         if((pattern = this.itemPatterns[_n]) == null) {
            return false;
         } else {
            int total = 0;

            for(int i = 0; i < pattern.length; ++i) {
               total += pattern[i];
            }

            int phase = this.animTime % total;
            int sum = 0;

            for(int i = 0; i < pattern.length; ++i) {
               sum += pattern[i];
               if(phase < sum) {
                  return (i & 1) == 1;
               }
            }

            return false;
         }
      }
   }

   /**
    * Measures the selected label against 240 pixels less 10 of padding. For example, a 290-pixel
    * label gives an overflow of -60 and a start x of 150, and the marquee then begins moving left
    * from offset 0.
    */
   private void prepareTitleScroll() {
      if(this.selectedIndex > -1 && this.itemWrappedLines != null && this.itemWrappedLines.length > 0) {
         this.textOverflow = 240 - this.titleFont.stringWidth(this.itemWrappedLines[this.selectedIndex][0]) - 10;
         this.scrollingText = this.textOverflow < 0;
         this.textStartX = this.scrollingText?120 - (this.textOverflow >> 1):120;
         this.marqueeStep = -1;
         this.marqueeOffset = 0;
         this.scrollCounter = 0;
      }
   }

   public static void setTitleIcon(Animation _icon) {
      titleIcon = _icon;
   }

   public static void setOverlay(GameScreen2 _overlay) {
      overlay = _overlay;
   }

   public final void setSprite(int _n, Animation _spr) {
      this.itemSprites[_n] = _spr;
   }

   public final int getMode() {
      return this.layoutType;
   }

   public final void setItemFont(int _n, BitmapFont _font) {
      if(this.itemFonts == null) {
         this.itemFonts = new BitmapFont[this.itemCount];
      }

      this.itemFonts[_n] = _font;
   }

   public final void clearScrollDir() {
      this.scrollDir = 0;
   }

   /**
    * Unlocks all 44 slots in order, so the selection ends on the last slot unlocked by this call.
    */
   public static void initSlots() {
      for(int i = 0; i < 44; ++i) {
         unlockSlot(i);
      }

   }

   /**
    * Icons 0 to 3 draw the slot kinds, and they are copied so the selected slot's large icon can
    * animate on its own; the paint code also uses icons 4 to 6. The kind pattern is copied into
    * slotKinds.
    */
   public static void initIcons(Animation[] _slotTypes, Animation _spr) {
      digitSprite = _spr;
      icons = _slotTypes;
      slotIcons = new Animation[4];
      slotIcons[0] = icons[0].copy();
      slotIcons[1] = icons[1].copy();
      slotIcons[2] = icons[2].copy();
      slotIcons[3] = icons[3].copy();
      slotKinds = new byte[11];

      for(int i = 0; i < slotKinds.length; ++i) {
         slotKinds[i] = slotKindPattern[i];
      }

      slotKindCount = slotKinds.length;
   }

   public static void setSprites(Animation[] _sprites) {
      sprites = _sprites;
   }

   /**
    * An unlocked slot is left alone. Otherwise the slot takes the kind at its index modulo the
    * pattern length and becomes the selection; for example, slot 16 takes the kind at 16 % 11 = 5.
    */
   public static void unlockSlot(int _n) {
      if(_n < 44) {
         if(slotTypes[_n] != 0) {
            return;
         }

         slotTypes[_n] = slotKinds[_n % slotKindCount];
         selectedSlot = _n;
      }

   }

   public static void setUnlocked(int _n) {
      unlockedCount = _n;
   }

   public static int getSelectedSlot() {
      return selectedSlot;
   }

   public static void setSelectedSlot(int _slot) {
      selectedSlot = _slot;
   }

   /**
    * With _clamp (from layout) it also sets the geometry and title prefix. It rebuilds every angle
    * from scratch and counts unlocked slots, and it clamps the selection to the last unlocked
    * index, which assumes unlocked slots run from 0. The shift then puts the selected slot at
    * angle 0; for example, slot 3 with spacing 8 gives angles 8i - 24.
    */
   private void refreshSlots(boolean _clamp) {
      if(_clamp) {
         this.slotWidth = slotIcons[0].getWidth();
         this.slotSpacing = 8;
         this.radius = 64;
         slotTitlePrefix = Display2.getText(46);
      }

      unlockedCount = 0;

      for(int i = 0; i < 44; ++i) {
         slotAngles[i] = i * this.slotSpacing;
         if(slotTypes[i] != 0) {
            ++unlockedCount;
         }
      }

      selectedSlot = selectedSlot < unlockedCount - 1?selectedSlot:unlockedCount - 1;
      this.scrollSlots(-(selectedSlot * this.slotSpacing), !_clamp);
   }

   /**
    * Only kind-1 slots show a score. The five icons each stand for 20 percent: frame 0 is full,
    * frame 1 half and frame 2 empty. For example, 55 draws frames 0, 0, 1, 2, 2. Without a digit
    * sprite the number is printed instead.
    */
   public static void drawSlotPercent(Graphics _g, int _x, int _y, int _step, int _slot) {
      if(slotKinds[_slot % slotKindCount] == 1) {
         int percent = slotPercent[_slot];
         if(digitSprite != null) {
            for(int i = 0; i < 5; ++i) {
               if(percent >= 20) {
                  percent -= 20;
                  digitSprite.setFrame(0);
               } else if(percent >= 10) {
                  percent -= 10;
                  digitSprite.setFrame(1);
               } else {
                  digitSprite.setFrame(2);
               }

               digitSprite.draw(_g, _x + i * _step, _y);
            }
         } else {
            textFont.drawString(_g, new StringBuffer().append(Integer.toString(percent)).append("%").toString(), 120, _y, 17);
         }

      }
   }

   /**
    * Converts degrees (taken modulo 360) into TrigTable units and scales the sine by radius.
    */
   private int arcY(int _angle) {
      return TrigTable.sin(_angle % 360 * 131072 / 360) * this.radius >> 15;
   }

   /**
    * False at the last slot or when the next slot is still locked.
    */
   private static boolean hasNextSlot() {
      if(selectedSlot < 43 && slotTypes[selectedSlot + 1] == 0) {
         return false;
      } else {
         return selectedSlot != 43;
      }
   }

   /**
    * Rotates every slot by _shift degrees and starts a spin when the shift is non-zero. It also
    * retitles the menu as the prefix plus the 1-based slot number and restarts the selected slot's
    * animation. Soft key 5 is always bound; key 0 is bound for an unlocked slot when GameScreen's
    * mode is 0 or the slot is kind 1.
    */
   private void scrollSlots(int _shift, boolean _updateKeys) {
      this.spinning = _shift != 0;
      this.spinProgress = 0;
      this.spinDirection = _shift >= 0?1:-1;

      for(int i = 0; i < 44; ++i) {
         slotAngles[i] += _shift;
      }

      if(this.titleLines != null) {
         this.titleLines[0] = new StringBuffer().append(slotTitlePrefix).append(" ").append(Integer.toString(selectedSlot + 1)).toString();
         this.titleTextWidth = this.titleFont.stringWidth(this.titleLines[0]);
         this.titleX = this.viewWidth - this.titleTextWidth >> 1;
      }

      slotIcons[slotTypes[selectedSlot]].setTime(0);
      if(_updateKeys) {
         Display2.clearSoftKeys();
         Display2.setSoftKey(5, 0);
         if(slotTypes[selectedSlot] != 0) {
            if(GameScreen.getMode() == 0) {
               Display2.setSoftKey(0, 0);
            } else if(slotTypes[selectedSlot] == 1) {
               Display2.setSoftKey(0, 0);
            }
         }
      }

      unlockedCount = selectedSlot;
   }

   /**
    * Only kind-1 slots keep a score. Returns true when _score beats the stored best, which is kept
    * as a byte.
    */
   public static boolean recordSlotScore(int _slot, int _score) {
      if(slotKinds[_slot % slotKindCount] != 1) {
         return false;
      } else if(_score > slotPercent[_slot]) {
         slotPercent[_slot] = (byte)_score;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Once set, the selected row in mode 0 is drawn with this tiled sprite instead of a solid bar.
    */
   public static void setBarBackground(Animation _backbar) {
      barBackground = _backbar;
   }
}
