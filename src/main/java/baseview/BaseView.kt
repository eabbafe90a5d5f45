package baseview

typealias BaseView = ui.BaseView
