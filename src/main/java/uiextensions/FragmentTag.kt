package uiextensions

import extensions.FragmentTags
import kotlin.reflect.KClass

fun fragmentTag(type: KClass<*>): String = FragmentTags.tagOf(type)
