/*
 * Hosts one fragment in a container made in code. createFragment is called only on a fresh start.
 */
package base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import seat.code.emobility.R

/** Activity that shows one fragment, the one createFragment gives. */
abstract class SingleFragmentActivity : AppCompatActivity() {
    abstract fun createFragment(): Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FragmentContainerView(this).apply { id = R.id.fragment_container })
        // After recreation the fragment manager restores the earlier fragment into this container,
        // so adding another would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, createFragment()).commit()
        }
    }
}
