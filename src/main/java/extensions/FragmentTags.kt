package extensions

import kotlin.reflect.KClass

/** Tags under which fragments are added, one per class. */
object FragmentTags {
    fun tagOf(type: KClass<*>): String = type.java.name
}
