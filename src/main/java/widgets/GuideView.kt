package widgets

typealias GuideView = guide.GuideView
