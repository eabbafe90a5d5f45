package fragments

import kotlin.reflect.KClass

typealias FragmentTags = extensions.FragmentTags

fun createInternalTag(type: KClass<*>): String = FragmentTags.tagOf(type)
