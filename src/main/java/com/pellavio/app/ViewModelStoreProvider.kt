/*
 * Returns the activity's ViewModelStore on each call, so view models requested through it live in
 * that activity's store.
 */
package com.pellavio.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * ViewModel Store 提供者
 */
class ViewModelStoreProvider(
    private val thisViewModels: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return thisViewModels.viewModelStore
    }
}
