package ru.jalvemex.radar

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity

/**
 * Точка входа: создаёт Состояние и Замок, передаёт состоянию ссылку входа из письма, а замку —
 * видимость окна. FragmentActivity нужна BiometricPrompt.
 */
class MainActivity : FragmentActivity() {
    private val состояние: Состояние by viewModels()
    private val замок: Замок by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // После пересоздания окна та же ссылка уже принята.
        if (savedInstanceState == null) принятьСсылку(intent)
        setContent {
            RadarTema { Корень(состояние, замок, разблокировать = { замок.открыть(this) }) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        принятьСсылку(intent)
    }

    // Вернулись на передний план — замок спрашивает; ушли с него — шторка; ушли в фон — запирается.
    override fun onResume() {
        super.onResume()
        замок.вернулись(this)
    }

    override fun onPause() {
        super.onPause()
        замок.свернулись()
    }

    override fun onStop() {
        super.onStop()
        замок.ушлиВФон()
    }

    private fun принятьСсылку(intent: Intent?) {
        if (intent?.action == Intent.ACTION_VIEW) intent.data?.let { состояние.войтиПоСсылке(it) }
    }
}
