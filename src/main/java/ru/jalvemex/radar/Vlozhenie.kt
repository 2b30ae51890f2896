package ru.jalvemex.radar

// Вложение: двоичные данные и их MIME-тип.
class Вложение private constructor(val данные: ByteArray, val тип: String) {

    // Расширение файла — по типу: PDF или снимок в JPEG.
    val расширение: String get() = if (тип == "application/pdf") "pdf" else "jpg"
    val этоPDF: Boolean get() = тип == "application/pdf"

    /**
     * The constructor is private, so тип is only ever one of these two types.
     */
    companion object {
        fun снимок(данные: ByteArray) = Вложение(данные, "image/jpeg")
        fun pdf(данные: ByteArray) = Вложение(данные, "application/pdf")
    }
}
