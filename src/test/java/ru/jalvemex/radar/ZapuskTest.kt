package ru.jalvemex.radar

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ZapuskTest {
    @get:Rule val экран = createAndroidComposeRule<MainActivity>()

    @Test fun безСессииОткрываетсяВход() {
        экран.onNodeWithText("Зарегистрироваться").assertExists()
    }
}
