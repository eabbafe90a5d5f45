package config

typealias LayoutIds = resources.LayoutIds
typealias StringIds = resources.StringIds
typealias ViewIds = resources.ViewIds
