package res

typealias ColorIds = resources.ColorIds
typealias DrawableIds = resources.DrawableIds
typealias StringIds = resources.StringIds
typealias StyleIds = resources.StyleIds
