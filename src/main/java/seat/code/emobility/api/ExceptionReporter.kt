package seat.code.emobility.api

import logging.Logger

/**
 * Receives the exceptions worth reporting. Stands in for the crash-reporting service: it logs.
 */
fun interface ExceptionReporter {
    fun report(throwable: Throwable)
}

var exceptionReporter: ExceptionReporter = ExceptionReporter { Logger.exception(it) }

fun Throwable.reportException(reporter: ExceptionReporter) = reporter.report(this)
