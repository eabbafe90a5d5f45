package tags

import extensions.FragmentTags
import kotlin.reflect.KClass

fun KClass<*>.tagName(): String = FragmentTags.tagOf(this)
