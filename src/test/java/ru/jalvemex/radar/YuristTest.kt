package ru.jalvemex.radar

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Вкладка юриста, вопрос и документ — через MainActivity, против стенда сервера. */
@RunWith(AndroidJUnit4::class)
class YuristTest {
    @get:Rule val экран = createEmptyComposeRule()
    private val приложение = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val pdf = "%PDF-1.4\n%%EOF\n".toByteArray()

    private lateinit var сценарий: ActivityScenario<MainActivity>

    // Живое окно прошлого теста путало бы поиск узлов.
    @After fun закрыть() = сценарий.close()

    private fun наВкладку(api: Api = свежийApi(), почта: String): ActivityScenario<MainActivity> {
        api.войтиНаСтенде(почта)
        сценарий = ActivityScenario.launch(MainActivity::class.java)
        return сценарий.also {
            экран.ждать("Главная")
            экран.onNodeWithContentDescription("Ваш юрист").performClick()
            экран.ждать("Задать вопрос")
        }
    }

    private fun нажать(текст: String, substring: Boolean = false) =
        экран.onNodeWithText(текст, substring).performScrollTo().performClick()

    /** Отвечает за приложение, запущенное по последнему startActivityForResult (камера, выбор файлов). */
    private fun вернуть(сценарий: ActivityScenario<MainActivity>, как: (Intent) -> Intent) = сценарий.onActivity {
        val тень = shadowOf(it)
        val запрос = тень.nextStartedActivityForResult.intent
        тень.receiveResult(запрос, Activity.RESULT_OK, как(запрос))
    }

    private fun файл(имя: String, данные: ByteArray) = Uri.fromFile(File(приложение.cacheDir, имя).apply { writeBytes(данные) })

    private fun выбратьPDF(сценарий: ActivityScenario<MainActivity>, vararg uris: Uri) {
        нажать("PDF")
        вернуть(сценарий) { Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { u -> addItem(ClipData.Item(u)) } } } }
    }

    @Test fun вкладкаПоказываетОбращениеИОтвет() {
        val api = свежийApi()
        api.войтиНаСтенде("otvet@example.ru")
        val id = runBlocking { api.вопросЮристу("Можно ли строить баню?", null) }
        наВкладку(api, "otvet@example.ru")
        экран.ждать("Ждут ответа юриста: 1")
        экран.onNodeWithText("Ждёт ответа юриста").assertExists()

        Стенд.ответить(id, "Можно, если вид использования позволяет.")
        экран.onNodeWithText("Главная").performClick()
        экран.onNodeWithContentDescription("Ваш юрист").performClick()
        экран.ждать("Можно, если вид использования позволяет.")
        экран.onNodeWithText("Можно ли строить баню?").assertExists()
        экран.onNodeWithText("Ждёт ответа юриста").assertDoesNotExist()
    }

    @Test fun заданныйВопросПоявляетсяВСписке() {
        наВкладку(почта = "vopros@example.ru")
        экран.ждать("Обращений пока нет")
        нажать("Задать вопрос")
        экран.onNode(hasSetTextAction()).performTextInput("Регистрацию приостановили, что делать?")
        экран.onNodeWithText("Отправить юристу").assertIsNotEnabled()
        нажать("Даю согласие на обработку персональных данных")
        нажать("Отправить юристу")
        экран.ждать("Ждут ответа юриста: 1")
        экран.onNodeWithText("Регистрацию приостановили, что делать?").assertExists()
        экран.onNodeWithText("Обращений пока нет").assertDoesNotExist()
    }

    @Test fun снимокИPDFУходятОднимЗапросом() {
        val сценарий = наВкладку(почта = "dokument@example.ru")
        нажать("Прислать документ")
        // Камера пишет снимок в файл, который приложение ей дало.
        нажать("Снять")
        вернуть(сценарий) { запрос ->
            val куда = запрос.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            приложение.contentResolver.openOutputStream(куда)!!.use {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            Intent()
        }
        экран.ждать("Файлов: 1 из 5")
        выбратьPDF(сценарий, файл("uvedomlenie.pdf", pdf))
        экран.ждать("Файлов: 2 из 5")
        нажать("Даю согласие", substring = true)
        нажать("Подтверждаю", substring = true)
        нажать("Отправить юристу")
        экран.ждать("Прислано 2 файла")

        val уведомление = Стенд.прочитать()["uvedomleniya"]!!.jsonArray.map { it.jsonObject }
            .single { it["pochta"]!!.jsonPrimitive.content == "dokument@example.ru" }
        val файлы = уведомление["fajly"]!!.jsonArray.map { it.jsonObject }
        assertEquals(listOf("image/jpeg", "application/pdf"), файлы.map { it["tip"]!!.jsonPrimitive.content })
        assertEquals(pdf.size, файлы[1]["razmer"]!!.jsonPrimitive.int)
        val папка = File("${Стенд.состояние.path}.fajly/${уведомление["id"]!!.jsonPrimitive.int}")
        assertEquals(2, папка.listFiles()!!.size)
    }

    @Test fun неPDFШестойИБольшойФайлОтклоняются() {
        val сценарий = наВкладку(почта = "otkaz@example.ru")
        нажать("Прислать документ")
        выбратьPDF(сценарий, файл("zametka.pdf", "просто текст".toByteArray()))
        экран.ждать("Файл zametka.pdf не похож на PDF")
        выбратьPDF(сценарий, файл("bolshoj.pdf", pdf + ByteArray(10 * 1024 * 1024)))
        экран.ждать("Файл bolshoj.pdf больше 10 МБ — сервер его не примет")
        выбратьPDF(сценарий, *Array(6) { файл("list$it.pdf", pdf) })
        экран.ждать("Не больше 5 файлов за раз")
        экран.onNodeWithText("Файлов: 5 из 5").assertExists()
    }
}
