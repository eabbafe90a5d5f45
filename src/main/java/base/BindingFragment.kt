package base

typealias BaseBindingFragment<B> = ui.BindingFragment<B>
