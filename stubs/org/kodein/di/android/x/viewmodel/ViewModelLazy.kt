/*
 * Stands in for Kodein's android-x view model artifact (not served here): viewModel() gives an
 * activity's view model from the activity's container, kept in the activity's ViewModelStore.
 */
package org.kodein.di.android.x.viewmodel

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import org.kodein.di.DIAware
import org.kodein.di.direct
import org.kodein.di.instance

inline fun <A, reified VM : ViewModel> A.viewModel(): Lazy<VM> where A : ComponentActivity, A : DIAware =
    ViewModelLazy(VM::class, { viewModelStore }, {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = direct.instance<VM>() as T
        }
    })
