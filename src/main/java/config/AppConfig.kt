package config

import environment.Environment

/** The app's configuration: the settings of the environment it runs in. */
fun getAppConfig(): Environment = Environment.current()
