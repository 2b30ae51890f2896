/*
 * Holds fixed composable lambdas for the Ещё screen. They cover the ШапкаЭкрана header, one-line
 * Text labels for contact rows, legal links, logout and account deletion, and the title and body
 * of the delete-account confirmation. Each is an object val, so it is built once on first access
 * and the same instance is reused everywhere it is passed.
 */
package ru.jalvemex.radar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsEshchyoVidKt {
    val header: @Composable () -> Unit = {
        ШапкаЭкрана("Ещё")
    }

    /**
     * Labels typed as RowScope extensions can only be invoked where a RowScope receiver exists,
     * such as a Button or TextButton content slot.
     */
    val emailLabel: @Composable RowScope.() -> Unit = {
        Text("info@practice.example", color = Цвета.печать, style = текст(16))
    }

    val phoneLabel: @Composable RowScope.() -> Unit = {
        Text("+7 (000) 000-00-00", color = Цвета.печать, style = текст(16))
    }

    val privacyPolicyLabel: @Composable RowScope.() -> Unit = {
        Text("Политика конфиденциальности", color = Цвета.печать, style = текст(15))
    }

    val offersLabel: @Composable RowScope.() -> Unit = {
        Text("Оферты", color = Цвета.печать, style = текст(15))
    }

    val licensesLabel: @Composable RowScope.() -> Unit = {
        Text("Лицензии библиотек и данных карты", color = Цвета.печать, style = текст(15))
    }

    val logoutLabel: @Composable RowScope.() -> Unit = {
        Text("Выйти", color = Цвета.печать, style = текст(16, FontWeight.SemiBold))
    }

    /**
     * Both account-deletion labels use Цвета.отказ instead of Цвета.печать and SemiBold weight,
     * which sets the destructive actions apart from cancelLabel and closeLabel.
     */
    val deleteAccountLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить аккаунт", color = Цвета.отказ, style = текст(16, FontWeight.SemiBold))
    }

    val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Закрыть", color = Цвета.печать, style = текст(16))
    }

    val licensesTitle: @Composable () -> Unit = {
        Text("Лицензии", style = витрина(20))
    }

    val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить", color = Цвета.отказ, style = текст(16, FontWeight.SemiBold))
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена", color = Цвета.печать, style = текст(16))
    }

    /**
     * The title and body take no receiver, so they fit plain composable slots rather than button
     * content.
     */
    val deleteAccountTitle: @Composable () -> Unit = {
        Text("Удалить аккаунт?", style = витрина(20))
    }

    val deleteAccountText: @Composable () -> Unit = {
        Text("Объекты, паспорта и присланные файлы будут удалены. Это нельзя отменить.", style = текст(15))
    }
}
