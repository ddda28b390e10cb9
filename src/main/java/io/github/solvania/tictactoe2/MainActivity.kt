/*
 * Hosts the scenes as fragments, adding the menu only on a fresh start because a recreated
 * activity restores its fragments itself.
 */
package io.github.solvania.tictactoe2

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.github.solvania.tictactoe2.scene.MenuScene

class MainActivity : FragmentActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (savedInstanceState == null) {
      supportFragmentManager.beginTransaction().add(android.R.id.content, MenuScene()).commit()
    }
  }
}
