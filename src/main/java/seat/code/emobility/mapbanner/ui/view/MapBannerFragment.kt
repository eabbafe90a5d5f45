/*
 * Provides the map banner UI as a fragment. Its whole view is a ComposeView rendering
 * MapBannerHost, built anew each time onCreateView runs.
 */
package seat.code.emobility.mapbanner.ui.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import mapbannercontent.MapBannerHost

/**
 * Fragment displaying the map banners. */
internal class MapBannerFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return ComposeView(requireContext()).apply {
            // For a fragment's view, the view tree lifecycle is the view lifecycle, so the
            // composition is disposed with the view rather than with the fragment.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent(MapBannerHost)
        }
    }
}
