package common.ui

typealias BindingFragment<B> = ui.BindingFragment<B>

typealias BackPressHandler = navigation.BackPressHandler
