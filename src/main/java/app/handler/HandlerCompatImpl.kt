/*
 * Concrete AbstractHandler that only holds the given Android Handler.
 */
package app.handler

import android.os.Handler

internal class HandlerCompatImpl(handler: Handler) : AbstractHandler(handler)
