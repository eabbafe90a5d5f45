package base

typealias BindingFragment<B> = ui.BindingFragment<B>

typealias BaseBindingFragment<B> = ui.BindingFragment<B>
