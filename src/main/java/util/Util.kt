/*
 * Result codes for a screen ending in error or in successful exit.
 */
package util

const val RC_ERROR = 2
const val RC_EXIT_SUCCESS = 3
