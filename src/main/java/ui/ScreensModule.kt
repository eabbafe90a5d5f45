package ui

import android.content.Context
import navigation.NavCommand
import navigation.navigate
import org.kodein.di.DI
import org.kodein.di.bindProvider
import org.kodein.di.bindSingleton
import seat.code.emobility.core.view.loading.Loading
import tracking.Tracker

/** What every screen uses: the analytics tracker, the navigator and the loading indicator. */
val screensModule = DI.Module("screens") {
    bindSingleton { Tracker() }
    bindSingleton<(Context?, (String) -> NavCommand) -> Unit> { ::navigate }
    bindProvider { Loading() }
}
