/*
 * Builds a Compose screen: a scrolling column of three cards for the app lock, for contact and
 * legal links, and for sign-out and account deletion. The licence and delete dialogs sit outside
 * the Scaffold. Each is shown while its saveable flag is true, so an open dialog comes back after
 * the activity is recreated. Deletion starts only from the confirm button of its dialog. Any
 * message that состояние.удалитьАккаунт hands back is kept in deleteMessage and shown at the
 * bottom of the last card.
 */
package ru.jalvemex.radar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ЕщёВид(состояние: Состояние, замок: Замок) {
    val uriHandler = LocalUriHandler.current
    // rememberSaveable keeps this flag in the saved instance state, so an open confirmation
    // reappears after rotation instead of closing without a choice.
    var showDeleteDialog by rememberSaveable { mutableStateOf(false) }
    var showLicenseDialog by rememberSaveable { mutableStateOf(false) }
    val контекст = LocalContext.current
    // Holds whatever the deletion callback passes. While it is null, the message line under the
    // deletion card is not composed.
    var deleteMessage by rememberSaveable { mutableStateOf<String?>(null) }

    // Zero contentWindowInsets stop the Scaffold from adding system-bar insets, so отступы covers
    // only the top bar. The Column applies отступы before verticalScroll and the 16 dp after it,
    // so the inner margin scrolls with the cards.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { ЗаголовокПросто("Ещё") },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Цвета.бумага,
                    titleContentColor = Цвета.чернила,
                ),
            )
        },
        containerColor = Цвета.бумага,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { отступы ->
        Column(
            Modifier
                .padding(отступы)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Лист {
                // The switch shows замок.включён and passes each change to замок::включить. This
                // screen keeps no copy of the lock state, so the switch follows whatever замок
                // reports on recomposition.
                Переключатель(
                    "Открывать по отпечатку или лицу",
                    замок.включён,
                    замок::включить,
                    текст(16),
                    Цвета.чернила,
                )
                Text(
                    "Сведения об объектах — чужая собственность и чужие дела. Если телефон попадёт в руки другому человеку, приложение не откроется.",
                    color = Цвета.чернилаМягкие,
                    style = текст(13),
                )
                // The warning needs both conditions. With the lock switched off nothing is said,
                // and with the lock on it appears only when замок.доступен() returns false. Both
                // are read again on every recomposition.
                if (замок.включён && !замок.доступен()) {
                    Text(
                        "На телефоне не настроена блокировка экрана — замку нечем проверить, кто его открывает.",
                        color = Цвета.отказ,
                        style = текст(13),
                    )
                }
            }

            Лист {
                Text("Связь с практикой", style = витрина(18))
                // Each link is handed to LocalUriHandler, which passes the URI to the system. The
                // mailto and tel schemes go to the mail and dialer apps rather than a browser.
                TextButton(onClick = { uriHandler.openUri("mailto:info@company.example") }) {
                    Text("Написать разработчикам", Modifier.fillMaxWidth())
                }
                TextButton(onClick = { uriHandler.openUri("tel:+70000000000") }) {
                    Text("Позвонить", Modifier.fillMaxWidth())
                }
                TextButton(onClick = { uriHandler.openUri("https://company.example/politika-konfidencialnosti.html") }) {
                    Text("Политика конфиденциальности", Modifier.fillMaxWidth())
                }
                TextButton(onClick = { uriHandler.openUri("https://company.example/oferty.html") }) {
                    Text("Оферта на использование ПО", Modifier.fillMaxWidth())
                }
                TextButton(onClick = { showLicenseDialog = true }) {
                    Text("Лицензии", Modifier.fillMaxWidth())
                }
            }

            Лист {
                // Sign-out calls состояние.выйти() at once, with no confirmation step, unlike
                // deletion below.
                TextButton(onClick = { состояние.выйти() }) {
                    Text("Выйти из аккаунта", Modifier.fillMaxWidth())
                }
                HorizontalDivider(Modifier.padding(vertical = 4.dp), color = Цвета.линия)
                TextButton(onClick = { showDeleteDialog = true }) {
                    Text("Удалить аккаунт", Modifier.fillMaxWidth(), color = Цвета.отказ)
                }
                Text(
                    "Вместе с аккаунтом удаляются ваши объекты, паспорта и присланные файлы. Отменить нельзя.",
                    color = Цвета.чернилаМягкие,
                    style = текст(13),
                )
                // Shows the last text the deletion callback stored. Nothing in this function sets
                // it back to null after an error.
                deleteMessage?.let {
                    Text(it, color = Цвета.отказ, style = текст(13))
                }
            }
        }
    }

    if (showLicenseDialog) {
        // remember lives inside the if block, so the cache leaves composition when the dialog
        // closes. The raw file is read again, synchronously, each time the dialog opens. use
        // closes the reader after readText.
        val текстЛицензий = remember {
            контекст.resources.openRawResource(R.raw.licenzii).bufferedReader().use { it.readText() }
        }
        AlertDialog(
            onDismissRequest = { showLicenseDialog = false },
            confirmButton = { TextButton(onClick = { showLicenseDialog = false }) { Text("Закрыть") } },
            title = { Text("Лицензии") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    Text(текстЛицензий, style = текст(12))
                }
            },
            containerColor = Цвета.лист,
        )
    }

    // The confirm handler clears the flag before calling удалитьАккаунт, so the dialog closes
    // whatever the outcome. Any outcome arrives later through the callback into deleteMessage.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    состояние.удалитьАккаунт { ошибка -> deleteMessage = ошибка }
                }) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) { Text("Оставить") }
            },
            title = { Text("Удалить аккаунт?") },
            text = { Text("Аккаунт, объекты и все данные удалятся безвозвратно.") },
            containerColor = Цвета.лист,
        )
    }
}

/**
 * Draws a plain title in the витрина(22) style; the top bar above uses it for its heading.
 */
@Composable
fun ЗаголовокПросто(заголовок: String) {
    Text(заголовок, style = витрина(22))
}
