package paymentmethod.navigation

typealias NavigateCommand = navigation.NavCommand
