/*
 * Builds the app's main screen: a Scaffold whose bottom bar switches between tabs and whose
 * NavHost maps route strings to screens. ГлавныйВид creates the nav controller and tracks which
 * tab to highlight. It also obtains the two view models shared by screens, and builds the
 * navigation lambdas it hands to each screen. НижняяПолоса draws one item per Вкладка entry and
 * reports taps back through вРаздел. Nested screens (question, document, direction, service,
 * passport) are pushed onto the back stack and leave it through назад.
 */
package ru.jalvemex.radar

import android.net.Uri
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

private const val МАРШРУТ_ПАСПОРТА = "pasport/{id}/{nomer}"
/**
 * Uri.encode escapes characters such as '/' in the cadastral number, so the number stays inside
 * the single {nomer} segment of the route template instead of splitting the path.
 */
private fun маршрутПаспорта(объект: Объект) = "pasport/${объект.id}/${Uri.encode(объект.кадастровыйНомер)}"

private const val МАРШРУТ_ДОКУМЕНТА = "dokument"
private const val МАРШРУТ_ВОПРОСА = "vopros"
/**
 * The {sku} and {id} placeholders are filled in by the navigate calls in ГлавныйВид; the argument
 * names must match the navArgument names declared for these routes.
 */
private const val МАРШРУТ_УСЛУГИ = "usluga/{sku}"
private const val МАРШРУТ_НАПРАВЛЕНИЯ = "napravlenie/{id}"

@Composable
fun ГлавныйВид(состояние: Состояние, замок: Замок) {
    val nav = rememberNavController()
    // Zero insets stop the Scaffold from adding system-bar padding to the content, because the
    // bottom bar pads itself for the navigation bar.
    val стыки = WindowInsets(0, 0, 0, 0)

    // Вкладка, с которой ушли: подсвечивается в нижней полосе, пока открыт вложенный экран
    val tekushchijMarshrut = nav.currentBackStackEntryAsState().value?.destination?.route
    // rememberSaveable keeps the highlighted tab across activity recreation; it starts on Главная,
    // the NavHost start destination.
    val последняяВкладка = rememberSaveable { mutableStateOf(Вкладка.Главная.маршрут) }
    // Reruns on every route change, but only tab routes are stored. For example, going from Юрист
    // to "vopros" matches no tab, so Юрист stays highlighted.
    LaunchedEffect(tekushchijMarshrut) {
        if (tekushchijMarshrut != null && Вкладка.entries.any { it.маршрут == tekushchijMarshrut }) {
            последняяВкладка.value = tekushchijMarshrut
        }
    }
    // Состояния юриста и услуг общие для всех экранов; при уходе из главного вида они забываются
    val юрист: ЮристСостояние = viewModel()
    val услуги: УслугиСостояние = viewModel()
    // The Unit key means this runs only when ГлавныйВид leaves composition, not on tab switches or
    // navigation inside it; a configuration change recreates the activity and keeps both states.
    val activity = LocalActivity.current
    DisposableEffect(Unit) { onDispose { if (activity?.isChangingConfigurations != true) { юрист.забыть(); услуги.забыть() } } }

    // Going Главная → Объекты → Юрист leaves the stack as Главная, Юрист: Объекты is popped with
    // its state saved, and restoreState brings that state back on return. launchSingleTop keeps a
    // second tap on the current tab from stacking a copy.
    val вРаздел: (Вкладка) -> Unit = { tab ->
        nav.navigate(tab.маршрут) {
            // Переключение разделов не складывается в стек, состояние разделов сохраняется
            popUpTo(nav.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }
    // The object's id and cadastral number both travel in the route, so the passport can still be
    // built when the id is not in the loaded list.
    val паспорт: (Объект) -> Unit = { obj -> nav.navigate(маршрутПаспорта(obj)) }
    val наУслугу: (Услуга) -> Unit = { s -> nav.navigate("usluga/${Uri.encode(s.sku)}") }
    // Pops one entry and returns to whichever tab or screen opened the nested one.
    val назад: () -> Unit = { nav.popBackStack() }

    Scaffold(
        bottomBar = { НижняяПолоса(последняяВкладка.value, выбрать = вРаздел) },
        containerColor = Цвета.бумага,
        contentWindowInsets = стыки,
    ) { pad ->
        NavHost(
            navController = nav,
            startDestination = Вкладка.Главная.маршрут,
            modifier = Modifier
                .padding(pad)
                .fillMaxSize(),
            enterTransition = { EnterTransition.None },
            exitTransition = { ExitTransition.None },
        ) {
            // Главная also gets вРаздел, so it can switch tabs the same way the bottom bar does.
            composable(Вкладка.Главная.маршрут) { ГлавнаяВид(состояние, паспорт, вРаздел) }
            composable(Вкладка.Объекты.маршрут) { ОбъектыВид(состояние, паспорт) }
            composable(Вкладка.Юрист.маршрут) {
                ЮристВид(
                    состояние, юрист,
                    наВопрос = { nav.navigate(МАРШРУТ_ВОПРОСА) },
                    наДокумент = { nav.navigate(МАРШРУТ_ДОКУМЕНТА) },
                )
            }
            // The question and document screens share юрист with the Юрист tab, so what is entered
            // on one is seen on the others.
            composable(МАРШРУТ_ВОПРОСА) { ВопросЛист(состояние, юрист, назад) }
            // Both sheets receive назад, which pops them off the stack back to the Юрист tab.
            composable(МАРШРУТ_ДОКУМЕНТА) { ДокументЛист(состояние, юрист, назад) }
            composable(Вкладка.Услуги.маршрут) {
                УслугиВид(
                    услуги, сессияКончилась = { состояние.сессияКончилась() },
                    открытьНаправление = { n -> nav.navigate("napravlenie/${n.id}") },
                    открытьУслугу = наУслугу,
                )
            }
            // The id is looked up through Napravleniya.поId. A missing argument becomes an empty
            // string, and when no direction matches, this destination draws nothing, so the user
            // leaves it with the system back action.
            composable(
                МАРШРУТ_НАПРАВЛЕНИЯ,
                arguments = listOf(navArgument("id") { type = NavType.StringType }),
            ) { вход ->
                val n = Napravleniya.поId(вход.arguments?.getString("id") ?: "")
                // The services for a direction are computed from the shared услуги.линии, so they
                // follow whatever the Услуги tab has loaded.
                if (n != null) {
                    НаправлениеВид(
                        n, Napravleniya.услуги(n, услуги.линии),
                        открытьУслугу = наУслугу, назад = назад,
                    )
                }
            }
            // A missing sku argument reaches УслугаВид as an empty string rather than null.
            composable(
                МАРШРУТ_УСЛУГИ,
                arguments = listOf(navArgument("sku") { type = NavType.StringType }),
            ) { вход ->
                УслугаВид(
                    sku = вход.arguments?.getString("sku") ?: "",
                    состояние = состояние,
                    с = услуги,
                    сессияКончилась = { состояние.сессияКончилась() },
                    назад = назад,
                )
            }
            // Ещё is the only destination handed the замок.
            composable(Вкладка.Ещё.маршрут) { ЕщёВид(состояние, замок) }
            composable(
                МАРШРУТ_ПАСПОРТА,
                arguments = listOf(
                    navArgument("id") { type = NavType.IntType },
                    navArgument("nomer") { type = NavType.StringType },
                ),
            ) { вход ->
                val id = вход.arguments?.getInt("id") ?: 0
                // The number argument is passed on as an empty string when absent.
                val nomer = вход.arguments?.getString("nomer") ?: ""
                // Matching uses only the id; the number from the route is used only when building
                // the fallback Объект.
                val объект = состояние.объекты.firstOrNull { it.id == id } ?: Объект(id, nomer)
                // Если объекта нет в списке, паспорт строится по номеру из маршрута
                ПаспортВид(объект = объект, назад = назад, сессияКончилась = { состояние.сессияКончилась() })
            }
        }
    }
}

/**
 * The current route is compared with each tab's route string, so a null or non-tab route
 * highlights no item.
 */
@Composable
fun НижняяПолоса(текущий: String?, выбрать: (Вкладка) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Цвета.лист)
            .navigationBarsPadding(),
    ) {
        // A half-dp divider separates the bar from the content above it.
        HorizontalDivider(thickness = 0.5.dp, color = Цвета.линия)
        // Items are laid out in the order of Вкладка.entries, and each takes an equal share of the
        // width through weight(1f).
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            for (tab in Вкладка.entries) {
                // selectable with Role.Tab reports the selected state to accessibility services; a
                // tap calls выбрать even for the already selected tab, which launchSingleTop
                // absorbs.
                val выбран = tab.маршрут == текущий
                val цвет = if (выбран) Цвета.печать else Цвета.чернилаМягкие
                // Маркер активности оставляем цветом, но без жёстких рамок вкладок вокруг.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .selectable(
                            selected = выбран,
                            role = Role.Tab,
                            onClick = { выбрать(tab) },
                        )
                        .padding(top = 8.dp, bottom = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // The icon and its label share the same tint, so the selected item stands out
                    // in both.
                    Icon(
                        painter = painterResource(tab.значок),
                        contentDescription = tab.название,
                        tint = цвет,
                        modifier = Modifier.size(24.dp),
                    )
                    // The label also switches to SemiBold when selected, so the item is marked by
                    // weight as well as by color.
                    Text(
                        tab.название,
                        style = текст(
                            11,
                            if (выбран) FontWeight.SemiBold else FontWeight.Normal,
                        ),
                        color = цвет,
                    )
                }
            }
        }
    }
}
