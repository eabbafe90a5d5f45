package fragments

import extensions.FragmentTags
import kotlin.reflect.KClass

fun createInternalTag(type: KClass<*>): String = FragmentTags.tagOf(type)
