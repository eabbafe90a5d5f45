package backpress

typealias BackPressListener = navigation.BackPressHandler
