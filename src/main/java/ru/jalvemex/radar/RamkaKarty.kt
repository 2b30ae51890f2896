package ru.jalvemex.radar

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

// Как только касается второй палец, запрещает родителю перехватывать касания,
// а чужие запросы на запрет перехвата сама не передаёт дальше.
internal class РамкаКарты(контекст: Context) : FrameLayout(контекст) {
    override fun dispatchTouchEvent(событие: MotionEvent): Boolean {
        // Only extra pointers trigger this; one-finger drags still reach the parent.
        if (событие.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            // Goes straight to parent, since this class drops the request.
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        return super.dispatchTouchEvent(событие)
    }

    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
