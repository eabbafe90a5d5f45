package zm

import org.kodein.di.DI
import org.kodein.di.direct
import org.kodein.di.instance

/** Dependencies taken from a container when first used. */
object Injector {
    inline fun <reified T : Any> lazyDependency(di: DI): Lazy<T> = lazy { di.direct.instance<T>() }
}
