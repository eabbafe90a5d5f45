package common.lifecycle

typealias Lifecycles = common.Lifecycles
