package ru.jalvemex.radar

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Запуск приложения: Robolectric здесь его хозяин. Открывает MainActivity, как телефон, — по
 * интенту лаунчера или, если задано -Dradar.ssylka, по ссылке входа из письма — против сервера по
 * адресу -Dradar.adres и печатает тексты экрана. Не тест: запускается только по имени (README).
 */
@RunWith(AndroidJUnit4::class)
class ZapuskPrilozheniya {
    @get:Rule val экран = createEmptyComposeRule()

    @Test fun запустить() {
        val приложение = ApplicationProvider.getApplicationContext<android.app.Application>()
        val ссылка = System.getProperty("radar.ssylka")
        val намерение = if (ссылка == null) {
            приложение.packageManager.getLaunchIntentForPackage(приложение.packageName)!!
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(ссылка)).setPackage(приложение.packageName)
        }
        val цель = приложение.packageManager.resolveActivity(намерение, 0)!!.activityInfo
        ActivityScenario.launch<MainActivity>(намерение.setClassName(цель.packageName, цель.name))
        // Сеть идёт на своих потоках: даём экрану время получить ответы сервера.
        repeat(20) { Thread.sleep(250); экран.waitForIdle() }
        println("=== Экран ===")
        печатать(экран.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    private fun печатать(узел: SemanticsNode) {
        узел.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        узел.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[поле] ${it.text}") }
        узел.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[знак] $it") }
        узел.children.forEach { печатать(it) }
    }
}
