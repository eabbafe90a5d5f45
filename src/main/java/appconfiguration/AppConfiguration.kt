package appconfiguration

import environment.Environment

/** The app's configuration: the settings of the environment it runs in. */
fun appConfiguration(): Environment = Environment.current()
