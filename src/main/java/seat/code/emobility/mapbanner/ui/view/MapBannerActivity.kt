/*
 * An activity whose single fragment is a new MapBannerFragment.
 */
package seat.code.emobility.mapbanner.ui.view

import androidx.fragment.app.Fragment
import base.SingleFragmentActivity

/** Hosts the map banners. */
class MapBannerActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment = MapBannerFragment()
}
