/*
 * Builds Handlers on a Looper, optionally asynchronous, choosing by API level between the static
 * createAsync factory and a hidden three-argument constructor. The companion also builds one
 * asynchronous main-looper handler when the class loads.
 */
package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Method

internal abstract class HandlerCompat {
    companion object {
        @Volatile
        private var choreographer: Choreographer? = null

        @JvmField
        val main: AbstractHandler? = runCatching {
            HandlerCompatImpl(createHandler(Looper.getMainLooper(), true))
        }.getOrNull()

        @JvmStatic
        fun createHandler(looper: Looper, async: Boolean): Handler {
            if (async) {
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Handler.createAsync is looked up reflectively
                    val method: Method =
                        Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                    // createAsync is static, so invoke gets a null receiver; reflective errors
                    // here are not caught and go to the caller.
                    method.invoke(null, looper) as Handler
                } else {
                    try {
                        Handler::class.java.getDeclaredConstructor(
                            Looper::class.java,
                            Handler.Callback::class.java,
                            java.lang.Boolean.TYPE
                        ).newInstance(
                            looper,
                            null,
                            true
                        )
                    } catch (e: NoSuchMethodException) {
                        // Hidden constructor absent. Fall back to non-async constructor.
                        Handler(looper)
                    }
                }
            }
            // With async false, a plain handler on the given looper is returned.
            return Handler(looper)
        }
    }
}
