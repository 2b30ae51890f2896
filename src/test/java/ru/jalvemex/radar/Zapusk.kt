package ru.jalvemex.radar

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking

/**
 * Свежий Api на стенде. Robolectric даёт каждому тесту новое приложение, а Api.общий и фабрика
 * AndroidViewModel живут весь процесс: без сброса они унесли бы токен, Ключницу и приложение
 * прошлого теста. Звать до запуска MainActivity.
 */
fun свежийApi(): Api {
    Стенд.запустить()
    Api::class.java.getDeclaredField("экземпляр").apply { isAccessible = true }.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    return Api.общий(ApplicationProvider.getApplicationContext())
}

/** Вход так, как его делает листок входа: письмо со ссылкой приходит на стенд, ключ гасится. */
fun Api.войтиНаСтенде(почта: String) = runBlocking {
    прислатьСсылку(почта)
    войти(Стенд.ключ(почта)!!)
}

/** Ждёт, пока текст появится на экране: сеть идёт на своих потоках. */
fun ComposeTestRule.ждать(текст: String, мс: Long = 10_000) =
    waitUntil(мс) { onAllNodesWithText(текст, substring = true).fetchSemanticsNodes().isNotEmpty() }
