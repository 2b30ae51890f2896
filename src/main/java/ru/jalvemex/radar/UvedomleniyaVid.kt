/*
 * A Compose screen where the user attaches up to five images or PDFs and sends them to a lawyer.
 * Three activity-result launchers (camera, multi-image picker, PDF picker) pass their results to
 * methods on с, and the screen reads с.вложения, с.готовим, с.отправляем and the two consent flags
 * back to decide which buttons are enabled. Each attachment gets a thumbnail: images are decoded
 * at reduced size on the IO dispatcher, and PDFs show a card with their size. Sending passes a
 * session-expired callback and закрыть to с.отправитьДокумент.
 */
package ru.jalvemex.radar

import android.content.ActivityNotFoundException
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Экран отправки документа юристу: снимок камерой, картинки из галереи или PDF.

internal const val ПРЕДЕЛ_ФАЙЛОВ = 5
/**
 * 10 * 1024 * 1024 = 10,485,760 bytes per file.
 */
internal const val ПРЕДЕЛ_БАЙТ = 10 * 1024 * 1024  // 10 МБ на файл

/**
 * The five ASCII bytes of the PDF header, for comparing against the start of a file with
 * начинаетсяС.
 */
val ПОДПИСЬ_PDF = "%PDF-".toByteArray(Charsets.US_ASCII)
/**
 * Returns false without indexing when the array is shorter than the signature; otherwise every
 * leading byte must match. An empty signature always matches.
 */
fun ByteArray.начинаетсяС(подпись: ByteArray): Boolean =
    size >= подпись.size && подпись.indices.all { this[it] == подпись[it] }

/**
 * Builds the sheet and owns the three launchers; every state change goes through с, so this
 * function keeps no state of its own beyond remembered callbacks.
 */
@Composable
fun ДокументЛист(
    состояние: Состояние,
    с: ЮристСостояние,
    закрыть: () -> Unit,
) {
    // Keyed on Unit, so this runs once each time the sheet enters composition and clears an error
    // left from an earlier visit, not on every recomposition.
    LaunchedEffect(Unit) { с.сброситьОшибкуДокумента() }

    // The picker allows at most ПРЕДЕЛ_ФАЙЛОВ (5) items per launch; cancelling delivers an empty
    // list.
    val pickImagesLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(ПРЕДЕЛ_ФАЙЛОВ)
    ) { uris -> с.принятьКартинки(uris) }

    // The callback gets true only when the camera app reports that it wrote the photo to the URI
    // passed to launch.
    val takePhotoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok -> с.снимокГотов(ok) }

    // The document picker returns an empty list when cancelled.
    val pickPdfLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> с.принятьPDF(uris) }

    // Remembered by launcher so the lambda stays the same object across recompositions; the
    // request asks for images only, not video.
    val onPickImages: () -> Unit = remember(pickImagesLauncher) {
        { pickImagesLauncher.launch(androidx.activity.result.PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
    }
    // Also keyed on с, because the lambda asks с for the target file before each launch.
    val onTakePhoto: () -> Unit = remember(с, takePhotoLauncher, onPickImages) {
        {
            // The URI must exist before launch, since TakePicture writes the photo into it rather
            // than returning the image.
            val uri = с.файлДляКамеры()
            try {
                takePhotoLauncher.launch(uri)
            } catch (e: ActivityNotFoundException) {
                // Приложения камеры нет: отменяем снимок и открываем галерею.
                с.снимокОтменён()
                onPickImages()
            }
        }
    }
    // The MIME filter holds a single type, so only PDFs can be picked.
    val onPickPdf: () -> Unit = remember(pickPdfLauncher) {
        { pickPdfLauncher.launch(arrayOf("application/pdf")) }
    }
    // For example, with four attachments and nothing being prepared this is true; at five, or
    // while с.готовим is set, all three source buttons turn off.
    val canSend = с.вложения.size < ПРЕДЕЛ_ФАЙЛОВ && !с.готовим

    // Zero window insets keep the Scaffold from padding for system bars; the column's imePadding,
    // applied inside the scroll, adds room at the bottom for the keyboard.
    Scaffold(
        topBar = { ШапкаСтраницы("Прислать документ", закрыть, true) },
        containerColor = Цвета.бумага,
        contentWindowInsets = androidx.compose.foundation.layout.WindowInsets(0, 0, 0, 0),
    ) { отступы ->
        Column(
            Modifier
                .padding(отступы)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Лист {
                Text("Какой документ подойдёт", color = Цвета.чернила, style = витрина(18))
                Text(
                    "Уведомление о приостановлении, о неустранении причин приостановления " +
                    "или отказ. Снимите его целиком, все страницы, или приложите PDF из " +
                    "личного кабинета: юрист ответит, какие основания указал регистратор, " +
                    "что они обычно означают и какой у вас срок.",
                    color = Цвета.чернилаМягкие, style = текст(15),
                )

                // уже приложенные файлы, каждый можно убрать по одному
                if (с.вложения.isNotEmpty()) {
                    // Five 84 dp thumbnails plus gaps can be wider than the screen, so the row
                    // scrolls sideways.
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The index is captured at composition. After a removal the row recomposes
                        // and later items get new indices; each slot is keyed by its attachment, so
                        // its thumbnail state moves with it.
                        с.вложения.forEachIndexed { индекс, вложение ->
                            key(вложение) { Box(contentAlignment = Alignment.TopStart) {
                                Миниатюра(вложение)
                                // A 20 dp dark circle in the thumbnail's top-right corner; tapping
                                // it removes the attachment at the index captured for this slot.
                                Box(
                                    Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(4.dp)
                                        .size(20.dp)
                                        .clip(CircleShape)
                                        .background(Цвета.чернила)
                                        .clickable { с.убрать(индекс) },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        Icons.Filled.Close,
                                        contentDescription = "Убрать",
                                        modifier = Modifier.size(12.dp),
                                        tint = Color.White,
                                    )
                                }
                            } }
                        }
                    }
                    // For example, three attachments read "Файлов: 3 из 5".
                    Text(
                        "Файлов: ${с.вложения.size} из $ПРЕДЕЛ_ФАЙЛОВ",
                        color = Цвета.чернилаМягкие, style = текст(13),
                    )
                }

                // три способа приложить документ: снять, взять из галереи, выбрать PDF
                Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    КнопкаИсточника(
                        R.drawable.znak_kamera, "Снять", canSend, onTakePhoto,
                    )
                    КнопкаИсточника(
                        R.drawable.znak_galereya, "Галерея", canSend, onPickImages,
                    )
                    КнопкаИсточника(
                        R.drawable.znak_pdf, "PDF", canSend, onPickPdf,
                    )
                }

                // The chosen object is written straight back to с.объектДокумента.
                ВыборОбъекта(
                    "К объекту", состояние.объекты,
                    с.объектДокумента,
                ) { с.объектДокумента = it }

                // Shown only while с.документОшибка is non-null.
                с.документОшибка?.let { Text(it, color = Цвета.отказ, style = текст(14)) }

                СогласиеПереключатель(
                    "Даю согласие на обработку персональных данных, в том числе содержащихся в документе",
                    с.согласиеДокумента,
                    { с.согласиеДокумента = it },
                )
                Переключатель(
                    "Подтверждаю, что вправе передать документ с данными других лиц (со-заявителей, правообладателей, их представителей) и сообщу им о передаче",
                    с.праваДокумента,
                    { с.праваДокумента = it },
                )
                Text("Файлы удаляются через 30 дней.", color = Цвета.чернилаМягкие, style = текст(13))

                // Enabled only with at least one attachment, both boxes ticked, and neither
                // sending nor preparing in progress. The click lambda is remembered on с,
                // состояние and закрыть, and passes состояние.сессияКончилась as the
                // expired-session callback.
                КнопкаПечать(
                    надпись = if (с.отправляем) "Отправляем…" else "Отправить юристу",
                    включена = с.вложения.isNotEmpty() && с.согласиеДокумента && с.праваДокумента && !с.отправляем && !с.готовим,
                    нажатие = remember(с, состояние, закрыть) { { с.отправитьДокумент({ состояние.сессияКончилась() }, закрыть) } },
                )
            }
        }
    }
}

// Один способ приложить документ: значок и подпись в цвет доступности кнопки.
@Composable
private fun КнопкаИсточника(
    значок: Int,
    подпись: String,
    включена: Boolean,
    нажатие: () -> Unit,
) {
    // Icon and label get an explicit colour, so they grey out together with the button.
    val цвет = if (включена) Цвета.печать else Цвета.линия
    // Zero content padding keeps the three buttons packed at 14 dp spacing.
    TextButton(нажатие, enabled = включена, contentPadding = PaddingValues(0.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Значок(значок, цвет, 20.dp)
            Text(подпись, color = цвет, style = текст(16, FontWeight.SemiBold))
        }
    }
}

// Миниатюра одного приложенного файла: уменьшенная картинка или карточка PDF с размером.
@Composable
fun Миниатюра(вложение: Вложение) {
    // The row keys each call by its attachment, so the state starts at null for every attachment.
    // PDFs never decode and stay null. Image decoding runs on IO, off the main thread.
    val картинка = produceState<ImageBitmap?>(null, вложение) {
        // PDFs are never decoded, so their state stays null and the PDF branch below is drawn.
        if (!вложение.этоPDF) {
            value = withContext(Dispatchers.IO) { уменьшенная(вложение.данные) }
        }
    }
    val скругление = 6.dp
    Box(
        Modifier
            .size(width = 84.dp, height = 110.dp)
            .clip(RoundedCornerShape(скругление))
            .background(Цвета.лист)
            .border(1.dp, Цвета.линия, RoundedCornerShape(скругление)),
        contentAlignment = Alignment.Center,
    ) {
        // There is no else branch: while decoding, or when decoding an image returns null, the box
        // stays an empty bordered card.
        when {
            картинка.value != null -> Image(
                bitmap = картинка.value!!, contentDescription = "Снимок",
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
            вложение.этоPDF -> Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(скругление),
            ) {
                Значок(R.drawable.znak_pdf, Цвета.печать, 28.dp)
                Text("PDF", color = Цвета.чернила, style = текст(12, FontWeight.SemiBold))
                // For example, a 3 MiB PDF shows "3,0 МБ".
                Text(
                    размерТекстом(вложение.данные.size),
                    color = Цвета.чернилаМягкие, style = текст(11),
                )
            }
        }
    }
}

/**
 * Divides by 1024 to get kilobytes and switches to megabytes from 1024 KB upward, formatting with
 * the Russian locale so the decimal separator is a comma. For example, 2048 bytes give "2 КБ" and
 * 3,145,728 bytes give "3,0 МБ".
 */
internal fun размерТекстом(байт: Int): String {
    val кб = байт / 1024.0
    val ru = Locale.forLanguageTag("ru-RU")
    return if (кб >= 1024) "${String.format(ru, "%.1f", кб / 1024)} МБ" else "${String.format(ru, "%.0f", кб)} КБ"
}

// Уменьшенный декод картинки: сначала inJustDecodeBounds читает только размеры,
// затем декод идёт с inSampleSize - наибольшей степенью двойки, при которой
// большая сторона остаётся не меньше 440 пикселей.
internal fun уменьшенная(данные: ByteArray): ImageBitmap? {
    // A bounds-only decode allocates no pixels; it only fills outWidth and outHeight.
    val опции = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(данные, 0, данные.size, опции)
    // Data BitmapFactory cannot read leaves the dimensions non-positive, so the function returns
    // null before a full decode.
    if (опции.outWidth <= 0 || опции.outHeight <= 0) return null
    var масштаб = 1
    // For a 4000×3000 image: 4000/2=2000, 4000/4=1000 and 4000/8=500 are all ≥ 440, but
    // 4000/16=250 is not, so the scale stops at 8 (about 500×375). An 800-pixel side gives
    // 800/2=400, so the scale stays 1.
    while (Math.max(опции.outWidth, опции.outHeight) / (масштаб * 2) >= 440) масштаб *= 2
    // New Options, so inJustDecodeBounds is false and this decode produces pixels.
    val настоящиеОпции = BitmapFactory.Options().apply { inSampleSize = масштаб }
    // The decode can still return null, which the safe call passes on as null.
    return BitmapFactory.decodeByteArray(данные, 0, данные.size, настоящиеОпции)?.asImageBitmap()
}
