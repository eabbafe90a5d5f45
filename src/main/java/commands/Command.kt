package commands

typealias Command = navigation.NavCommand
