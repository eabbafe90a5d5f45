package f4

typealias GuideView = guide.GuideView
