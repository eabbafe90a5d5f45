package loading

typealias Loading = seat.code.emobility.core.view.loading.Loading
