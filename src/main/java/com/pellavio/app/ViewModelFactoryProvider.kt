/*
 * Supplies the activity's default ViewModelProvider.Factory as a function object, reading it at
 * each call rather than capturing it once.
 */
package com.pellavio.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * ViewModel 工厂提供者
 */
class ViewModelFactoryProvider(
    private val thisViewModels: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return thisViewModels.defaultViewModelProviderFactory
    }
}
