package app.handler

import android.os.Handler

/**
 * A handler that HandlerCompat hands out.
 */
internal abstract class AbstractHandler(val handler: Handler)
