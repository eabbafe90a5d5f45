package onboardingsupport

typealias LayoutIds = resources.LayoutIds
