/*
 * Builds a ColorStateList from XML whose root tag is a selector. createFromXml skips ahead to the
 * first start tag and passes it to parseColorStateList. That method walks the selector's direct
 * item children and reads each item's color and optional alpha. It also turns each item's other
 * attributes into a state spec. Colors and specs fill two parallel arrays that grow together, are
 * then trimmed to the item count, and are paired by index in the result.
 */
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
  public static final ColorStateList parseColorStateList(Resources resources, XmlPullParser parser, AttributeSet attributeSet, Resources.Theme theme) throws IOException, XmlPullParserException {
    String current = parser.getName();
    if (current.equals("selector")) {
      // Items sit one level below the selector, so an end tag shallower than this depth is the
      // selector's own close and ends the loop.
      int innerDepth = parser.getDepth() + 1;
      int[][] stateSpecs = new int[20][];
      int[] colors = new int[20];
      int numItems = 0;

      while (true) {
        int type = parser.next();
        if (type == XmlPullParser.END_DOCUMENT) {
          break;
        }
        int depth = parser.getDepth();
        if (depth < innerDepth && type == XmlPullParser.END_TAG) {
          break;
        }
        // Start tags nested deeper than item level are skipped and are not read as items.
        if (type == XmlPullParser.START_TAG && depth <= innerDepth) {
          if (parser.getName().equals("item")) {
            int[] styleable = StyleableAttrs.colorStateListItem;
            // With a theme, theme attribute references can resolve; without one, only plain
            // resource values are read.
            TypedArray typedArray = theme == null? resources.obtainAttributes(attributeSet, styleable) : theme.obtainStyledAttributes(attributeSet, styleable, 0, 0);
            // A missing color falls back to Color.MAGENTA.
            int color = typedArray.getColor(0, Color.MAGENTA);
            float alpha = 1.0f;
            // Index 1 wins over index 2 when both are present; with neither, alpha stays 1.0.
            if (typedArray.hasValue(1)) {
              alpha = typedArray.getFloat(1, 1.0f);
            } else if (typedArray.hasValue(2)) {
              alpha = typedArray.getFloat(2, 1.0f);
            }
            typedArray.recycle();
            int attributeCount = attributeSet.getAttributeCount();
            int[] stateSpecList = new int[attributeCount];
            int length = 0;
            // Each attribute other than color or alpha becomes a state entry: its positive
            // resource id when the value is true, and its negative id otherwise, so
            // state_pressed="false" stores -state_pressed.
            for (int i = 0; i < attributeCount; ++i) {
              int attrIdx = attributeSet.getAttributeNameResource(i);
              if (attrIdx != android.R.attr.color && attrIdx != android.R.attr.alpha && attrIdx != R.attr.alpha) {
                stateSpecList[length++] = attributeSet.getAttributeBooleanValue(i, false) ?
                        attrIdx :  -attrIdx;
              }
            }
            stateSpecList = StateSet.trimStateSet(stateSpecList, length);
            // Scales the color's own alpha, e.g. 255 * 0.5 rounds to 128, which becomes the top
            // byte.
            int alphaComp = Math.round(Color.alpha(color) * alpha);
            int newCount = numItems + 1;
            // The arrays start at 20 slots, so the first growth happens at the 21st item, with
            // numItems 20 giving a capacity of 40.
            if (newCount > colors.length) {
              int[] grownColors = new int[numItems <= 4 ? 8 : numItems * 2];
              System.arraycopy(colors, 0, grownColors, 0, numItems);
              colors = grownColors;
            }
            // Keeps the RGB bits and replaces the top byte with the scaled alpha.
            colors[numItems] = color & 0xFFFFFF | alphaComp << 24;
            if (newCount > stateSpecs.length) {
              int[][] grownStateSpecs = new int[numItems > 4 ? numItems * 2 : 8][];
              System.arraycopy(stateSpecs, 0, grownStateSpecs, 0, numItems);
              stateSpecs = grownStateSpecs;
            }
            stateSpecs[numItems] = stateSpecList;
            numItems = newCount;
          }
        }
      }
      // Only the filled slots are copied, so a selector with no items yields an empty list.
      int[] newColors = new int[numItems];
      int[][] newStateArray = new int[numItems][];
      System.arraycopy(colors, 0, newColors, 0, numItems);
      System.arraycopy(stateSpecs, 0, newStateArray, 0, numItems);
      return new ColorStateList(newStateArray, newColors);
    } else {
      throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + current);
    }
  }

  /**
   * The attribute set reads from the same parser, so at each item tag parseColorStateList sees
   * that tag's attributes.
   */
  public static final ColorStateList createFromXml(Resources resources, XmlPullParser parser, Resources.Theme theme) throws IOException, XmlPullParserException {
    int type;
    AttributeSet attributeSet = Xml.asAttributeSet(parser);
    do {
      if ((type = parser.next()) == XmlPullParser.START_TAG) break;
    } while (type != XmlPullParser.END_DOCUMENT);
    if (type == XmlPullParser.START_TAG) {
      return ColorStateListInflater.parseColorStateList(resources, parser, attributeSet, theme);
    }
    // Reached when the document ends before any start tag.
    throw new XmlPullParserException("No start tag found");
  }
}
