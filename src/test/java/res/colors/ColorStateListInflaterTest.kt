/*
 * Inflates colour state lists from the app's XML through ColorStateListInflater: a selector's
 * default and pressed-state colours, and a layout whose root is not a selector, which must throw.
 */
package res.colors

import android.graphics.Color
import io.github.solvania.tictactoe2.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.xmlpull.v1.XmlPullParserException

@RunWith(RobolectricTestRunner::class)
class ColorStateListInflaterTest {
  private val resources = RuntimeEnvironment.getApplication().resources

  @Test
  fun selectorItemsGiveStatesColoursAndAlpha() {
    val list = ColorStateListInflater.createFromXml(resources, resources.getXml(R.color.protagonist_tint), null)
    val blue = resources.getColor(R.color.blue, null)
    assertEquals(blue, list.defaultColor)
    // 153 of 255 is 60% alpha, kept on blue's own red, green and blue channels.
    assertEquals(Color.argb(153, Color.red(blue), Color.green(blue), Color.blue(blue)),
      list.getColorForState(intArrayOf(android.R.attr.state_pressed), 0))
  }

  @Test(expected = XmlPullParserException::class)
  fun anotherRootTagIsRefused() {
    ColorStateListInflater.createFromXml(resources, resources.getXml(R.layout.match_status), null)
  }
}
