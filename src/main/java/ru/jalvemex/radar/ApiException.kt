/*
 * Sealed set of network errors, each with a user-facing message: server text, no connection, or
 * login required.
 */
package ru.jalvemex.radar

sealed class ОшибкаСети(сообщение: String) : Exception(сообщение) {
    class Сервер(сообщение: String): ОшибкаСети(сообщение)
    class НетСвязи: ОшибкаСети(
        "Нет связи с сервером. Проверьте интернет; если включён VPN, попробуйте без него."
    )
    class НужноВойти: ОшибкаСети("Нужно войти")
}
