package common

typealias UnitValue = Unit
