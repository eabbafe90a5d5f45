package mvpview

typealias MvpView = ui.BaseView
