package resources

import com.lordabex.onboarding.R

/** The SDK's resource ids by kind, as its screens name them. */
typealias AttrIds = R.attr
typealias ColorIds = R.color
typealias DrawableIds = R.drawable
typealias LayoutIds = R.layout
typealias StringIds = R.string
typealias StyleIds = R.style
typealias ViewIds = R.id
