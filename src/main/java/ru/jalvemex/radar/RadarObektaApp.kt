package ru.jalvemex.radar

import android.net.Uri
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

/** Достаёт ключ из ссылки вида .../vhod/<ключ> или radarobekta://vhod/<ключ>.
 *  null — не наш вход. */
internal fun ключИзСсылки(ссылка: Uri): String? {
    // В форме radarobekta://vhod/<ключ> первый сегмент стоит в host —
    // добавляем его в начало, чтобы обе формы разбирались одинаково.
    val части = ссылка.pathSegments.filter { it.isNotEmpty() }.toMutableList()
    if (ссылка.scheme == "radarobekta") {
        ссылка.host?.takeIf { it.isNotEmpty() }?.let { части.add(0, it) }
    }
    // At least two segments are needed and anything after the key is ignored, so .../vhod/abc/x
    // still yields "abc".
    if (части.size >= 2 && части[0] == "vhod" && части[1].isNotEmpty()) {
        return части[1]
    }
    return null
}

/** Корневой экран: вход или главный экран. Пока замок включён, окно помечено
 *  FLAG_SECURE. Запертый замок накрывает весь контент, «назад» при этом уводит
 *  задачу в фон. Пока замок включён, но не активен, контент закрыт шторкой. */
@Composable
fun Корень(состояние: Состояние, замок: Замок, разблокировать: () -> Unit) {
    val activity = LocalActivity.current
    // Keyed on the lock state and the activity, so the flag is reapplied when either changes; with
    // no activity nothing is set.
    LaunchedEffect(замок.включён, activity) {
        activity?.window?.apply {
            if (замок.включён) addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            else clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
    Box(Modifier.fillMaxSize().background(Цвета.бумага)) {
        // Пока заперто, контент скрыт от TalkBack.
        Box(Modifier.fillMaxSize().then(if (замок.заперто) Modifier.clearAndSetSemantics { } else Modifier)) {
            // The content stays composed under the lock, so its state survives locking.
            if (состояние.вошли) ГлавныйВид(состояние, замок) else ВходВид(состояние)
        }
        // The lock comes after the content so it sits on top, and the back handler exists only
        // while locked.
        if (замок.заперто) {
            // «назад» не выходит мимо замка — задача уходит в фон.
            BackHandler { activity?.moveTaskToBack(true) }
            ЗамокВид(замок, разблокировать)
        }
        // This is drawn last, so it covers both the content and the lock view whenever the lock is
        // on but inactive.
        if (замок.включён && !замок.активно) Шторка()
    }
}

@Composable
fun ЗамокВид(замок: Замок, разблокировать: () -> Unit) {
    // Пустой pointerInput поглощает касания, чтобы они не доходили до контента под замком.
    Column(
        Modifier.fillMaxSize().background(Цвета.бумага).pointerInput(Unit) { }.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Значок(R.drawable.znak_zamok, Цвета.печать, 44.dp)
        Text("Радар объекта", color = Цвета.чернила, style = витрина(24))
        замок.причинаОтказа?.let {
            Text(it, color = Цвета.отказ, style = текст(15))
        }
        КнопкаПечать("Разблокировать", Modifier.padding(horizontal = 40.dp)) { разблокировать() }
    }
}

@Composable
fun Шторка() {
    // Маска поверх контента; касания тоже поглощаются.
    Column(
        Modifier.fillMaxSize().background(Цвета.бумага).pointerInput(Unit) { },
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ЗнакПрактики(56.dp)
        Text("Радар объекта", color = Цвета.чернила, style = витрина(20))
    }
}
