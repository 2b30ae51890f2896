/*
 * Tests the lawyer tab: a question and its answer, asking a new question, sending a camera shot
 * with a PDF in one request, removing a card, and rejecting bad or excess files. The camera and
 * file pickers never run; вернуть takes the last intent the activity started for a result and
 * feeds a RESULT_OK reply back, built from that request. The scenario is kept in окно so вернуть
 * can reach the activity and the @After hook can close it, which requires each test to call
 * наВкладку first.
 */
package ru.jalvemex.radar

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Вкладка юриста, вопрос и документ — через MainActivity, против стенда. */
@RunWith(AndroidJUnit4::class)
class YuristTest {
    @get:Rule val экран = createEmptyComposeRule()
    private val приложение = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A minimal file that starts with the PDF header, used as valid PDF content.
     */
    private val pdf = "%PDF-1.4\n%%EOF\n".toByteArray()
    private lateinit var окно: ActivityScenario<MainActivity>

    /**
     * Closes the activity after each test so the next one starts from a new screen.
     */
    @After fun закрыть() = окно.close()

    /**
     * The default is a new Api; a caller may pass one that was already prepared before launch.
     */
    private fun наВкладку(почта: String, api: Api = свежийApi()) {
        api.войтиНаСтенде(почта)
        окно = ActivityScenario.launch(MainActivity::class.java)
        // Waits for home before opening the tab, which is reached by its content description.
        экран.ждать("Главная")
        экран.onNodeWithContentDescription("Ваш юрист").performClick()
        экран.ждать("Задать вопрос")
    }

    /**
     * часть is passed as the substring flag, so long consent texts can be matched by their start.
     */
    private fun нажать(текст: String, часть: Boolean = false) =
        экран.onNodeWithText(текст, часть).performScrollTo().performClick()

    /** Ответ камеры или выбора файлов на последний startActivityForResult. */
    private fun вернуть(как: (Intent) -> Intent) = окно.onActivity {
        // Robolectric records calls to startActivityForResult; this takes the last recorded one.
        val запрос = shadowOf(it).nextStartedActivityForResult.intent
        // The reply is built from the request itself, so the lambda can read extras such as the
        // camera's output address.
        shadowOf(it).receiveResult(запрос, Activity.RESULT_OK, как(запрос))
    }

    private fun выбратьPDF(vararg файлы: Pair<String, ByteArray>) {
        // Writes each file into the cache folder and turns it into a file address.
        val uris = файлы.map { (имя, байты) -> Uri.fromFile(File(приложение.cacheDir, имя).apply { writeBytes(байты) }) }
        нажать("PDF")
        // Several files come back as ClipData: the first address creates the clip and each further
        // address is added as an item, as a multi-select picker returns them.
        вернуть { Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } } }
    }

    @Test fun вкладкаПоказываетОбращениеИОтвет() {
        val api = свежийApi().apply { войтиНаСтенде("otvet@example.ru") }
        // The question is created through the Api before launch and returns its id for the answer
        // below.
        val id = runBlocking { api.вопросЮристу("Можно ли строить баню?", null) }
        наВкладку("otvet@example.ru", api)
        // The pending counter shows the one question.
        экран.ждать("Ждут ответа юриста: 1")
        // The answer is written straight into Стенд's state.
        Стенд.ответить(id, "Строить можно.")
        // Leaving and reopening the tab makes it load the list again with the answer.
        экран.onNodeWithText("Главная").performClick()
        экран.onNodeWithContentDescription("Ваш юрист").performClick()
        экран.ждать("Строить можно.")
        экран.onNodeWithText("Можно ли строить баню?").assertExists()
        // The pending label disappears once the answer exists.
        экран.onNodeWithText("Ждёт ответа юриста").assertDoesNotExist()
    }

    @Test fun заданныйВопросПоявляетсяВСписке() {
        наВкладку("vopros@example.ru")
        экран.ждать("Обращений пока нет")
        нажать("Задать вопрос")
        экран.onNode(hasSetTextAction()).performTextInput("Регистрацию приостановили")
        // The send button stays disabled until consent is given.
        экран.onNodeWithText("Отправить юристу").assertIsNotEnabled()
        нажать("Даю согласие", true)
        нажать("Отправить юристу")
        экран.ждать("Ждут ответа юриста: 1")
        экран.onNodeWithText("Регистрацию приостановили").assertExists()
    }

    @Test fun снимокИPDFУходятОднимЗапросом() {
        наВкладку("doc@example.ru")
        нажать("Прислать документ")
        // Opens the camera, which here is answered by вернуть.
        нажать("Снять")
        // Камера пишет снимок в данный ей файл.
        вернуть { запрос ->
            val куда = запрос.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            // Writes a 64 by 48 JPEG to the address the app put in EXTRA_OUTPUT.
            приложение.contentResolver.openOutputStream(куда)!!.use {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            // The camera reply carries no data; the app reads the file it supplied.
            Intent()
        }
        // One file is attached out of a limit of five.
        экран.ждать("Файлов: 1 из 5")
        выбратьPDF("uvedomlenie.pdf" to pdf)
        экран.ждать("Файлов: 2 из 5")
        // Поворот экрана не стирает черновик.
        окно.recreate()
        // After the activity is recreated the draft still holds both files.
        экран.ждать("Файлов: 2 из 5")
        нажать("Даю согласие", true)
        нажать("Подтверждаю", true)
        нажать("Отправить юристу")
        // The confirmation counts the two sent files.
        экран.ждать("Прислано 2 файла")

        // Finds the notification whose login field contains this test's prefix, compared on the
        // JSON text; single fails unless exactly one matches.
        val у = Стенд.прочитать()["uvedomleniya"]!!.jsonArray.map { it.jsonObject }.single { "doc@" in "${it["pochta"]}" }
        // The toString of a JSON string keeps its quotes, which trim removes; the types must
        // follow the order in which the files were added.
        assertEquals(listOf("image/jpeg", "application/pdf"), у["fajly"]!!.jsonArray.map { "${it.jsonObject["tip"]}".trim('"') })
        // Стенд keeps the uploaded files in a folder named after the state file plus the record
        // id, and two must be there.
        assertEquals(2, File("${Стенд.состояние.path}.fajly/${у["id"]}").listFiles()!!.size)
    }

    @Test fun послеУдаленияСнимкаКарточкаPDFПоказываетСвойФайл() {
        наВкладку("ubrat@example.ru")
        нажать("Прислать документ")
        // A PNG in the cache folder that the gallery reply points to.
        val снимок = File(приложение.cacheDir, "fasad.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        нажать("Галерея")
        вернуть { Intent().setData(Uri.fromFile(снимок)) }
        // Waits until the photo card appears, since it has no text to wait for.
        экран.waitUntil(10_000) { экран.onAllNodesWithContentDescription("Снимок").fetchSemanticsNodes().isNotEmpty() }
        // The PDF is its header plus 3072 zero bytes, 3087 bytes in total, which the card shows as
        // 3 КБ.
        выбратьPDF("vypiska.pdf" to pdf + ByteArray(3 * 1024))
        экран.ждать("Файлов: 2 из 5")
        // The photo card was added first, so the first remove button belongs to it.
        экран.onAllNodesWithContentDescription("Убрать")[0].performClick()
        экран.ждать("Файлов: 1 из 5")
        // The remaining card shows the PDF's own size, not the removed photo's.
        экран.onNodeWithText("3 КБ").assertExists()
        экран.onNodeWithContentDescription("Снимок").assertDoesNotExist()
    }

    @Test fun неPDFШестойИБольшойФайлОтклоняются() {
        наВкладку("otkaz@example.ru")
        нажать("Прислать документ")
        // The content does not begin with the PDF header, so the file is refused by name.
        выбратьPDF("zametka.pdf" to "текст".toByteArray())
        экран.ждать("Файл zametka.pdf не похож на PDF")
        // The header plus 10 MiB of zeros is just over 10 МБ and is refused.
        выбратьPDF("bolshoj.pdf" to pdf + ByteArray(10 * 1024 * 1024))
        экран.ждать("Файл bolshoj.pdf больше 10 МБ — сервер его не примет")
        // Six valid files in one pick; the message appears and, as the last check shows, five of
        // them are kept.
        выбратьPDF(*Array(6) { "list$it.pdf" to pdf })
        экран.ждать("Не больше 5 файлов за раз")
        экран.onNodeWithText("Файлов: 5 из 5").assertExists()
    }
}
