package res.colors;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import attrs.StyleableAttrs;

import io.github.solvania.tictactoe2.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ColorStateListInflater {
  /**
   * Reads a selector element into one color and one state set per direct item child. An empty
   * selector gives an empty list. Any other root tag throws.
   */
  public static final ColorStateList parseColorStateList(Resources resources, XmlPullParser parser, AttributeSet attributeSet, Resources.Theme theme) throws IOException, XmlPullParserException {
    String current = parser.getName();
    if (current.equals("selector")) {
      // Direct item children sit one level deeper than the selector tag.
      int n = parser.getDepth() + 1;
      int[][] objectList = new int[20][];
      int[] numArray = new int[20];
      int numItems = 0;

      while (true) {
        int type = parser.next();
        // Parser events: 1 is end of document, 2 a start tag, 3 an end tag.
        if (type == 1) {
          break;
        }
        int depth = parser.getDepth();
        // An end tag shallower than the items closes the selector and ends parsing.
        if (depth < n && type == 3) {
          break;
        }
        if (type == 2 && depth <= n) {
          if (parser.getName().equals("item")) {
            int[] styleable = StyleableAttrs.colorStateListItem;
            TypedArray typedArray = theme == null? resources.obtainAttributes(attributeSet, styleable) : theme.obtainStyledAttributes(attributeSet, styleable, 0, 0);
            // With no theme, theme attributes are not resolved. Missing color falls back to this
            // default.
            int color = typedArray.getColor(0, -65281);
            float alpha = 1.0f;
            // Alpha from index 1 wins over index 2. Without either the color keeps its own alpha.
            if (typedArray.hasValue(1)) {
              alpha = typedArray.getFloat(1, 1.0f);
            } else if (typedArray.hasValue(2)) {
              alpha = typedArray.getFloat(2, 1.0f);
            }
            typedArray.recycle();
            int attributeCount = attributeSet.getAttributeCount();
            int[] stateSpecList = new int[attributeCount];
            int length = 0;
            // Each attribute other than color or alpha becomes a state: its id if true, its
            // negated id if false.
            for (int i = 0; i < attributeCount; ++i) {
              int attrIdx = attributeSet.getAttributeNameResource(i);
              // 16843173 and 16843551 are android.R.attr.color and android.R.attr.alpha
              if (attrIdx != 16843173 && attrIdx != 16843551 && attrIdx != R.attr.alpha) {
                int idx = length++;
                stateSpecList[idx] = attributeSet.getAttributeBooleanValue(i, false) ?
                        attrIdx :  -attrIdx;
              }
            }
            stateSpecList = StateSet.trimStateSet(stateSpecList, length);
            // Scales the color's own alpha, e.g. 255 * 0.5 rounds to 128, which becomes the top
            // byte. The variable length now holds the final color.
            int alphaComp = Math.round(Color.alpha(color) * alpha);
            length = color & 0xFFFFFF | alphaComp << 24;
            int numItems2 = numItems + 1;
            // Capacity starts at 20 and doubles when full, so 21 items grow it to 40.
            if (numItems2 > numArray.length) {
              int[] array = new int[numItems <= 4 ? 8 : numItems * 2];
              System.arraycopy(numArray, 0, array, 0, numItems);
              numArray = array;
            }
            numArray[numItems] = length;
            if (numItems2 > objectList.length) {
              int[][] newIntArray2D = new int[numItems > 4 ? numItems * 2 : 8][];
              System.arraycopy(objectList, 0, newIntArray2D, 0, numItems);
              objectList = newIntArray2D;
            }
            objectList[numItems] = stateSpecList;
            numItems = numItems2;
          }
        }
      }
      // Trims both arrays to the item count, keeping colors and state sets aligned by index.
      int[] newNumArray = new int[numItems];
      int[][] newStateArray = new int[numItems][];
      System.arraycopy(numArray, 0, newNumArray, 0, numItems);
      System.arraycopy(objectList, 0, newStateArray, 0, numItems);
      return new ColorStateList(newStateArray, newNumArray);
    } else {
      throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + current);
    }
  }

  /**
   * Skips to the first start tag. Reaching end of document first throws.
   */
  public static final ColorStateList createFromXml(Resources resources, XmlPullParser parser, Resources.Theme theme) throws IOException, XmlPullParserException {
    int type;
    AttributeSet attributeSet = Xml.asAttributeSet(parser);
    do {
      if ((type = parser.next()) == 2) break;
    } while (type != 1);
    if (type == 2) {
      return ColorStateListInflater.parseColorStateList(resources, parser, attributeSet, theme);
    }
    throw new XmlPullParserException("No start tag found");
  }
}
