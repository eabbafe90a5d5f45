package com.charleskorn.kaml

/** A position in a YAML document, both counted from 1. */
public data class Location(public val line: Int, public val column: Int)
