package basepresenter

typealias BasePresenter<V> = presenter.BasePresenter<V>
