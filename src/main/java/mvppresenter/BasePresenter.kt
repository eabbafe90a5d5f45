package mvppresenter

typealias BasePresenter<V> = presenter.BasePresenter<V>
