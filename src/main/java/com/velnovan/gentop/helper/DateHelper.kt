package com.velnovan.gentop.helper

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Dates are handled as UTC midnight milliseconds, the form MaterialDatePicker selections use, and
 * shown with Indonesian names, e.g. "17 Desember 2026" or "Kamis, 17 Desember 2026". Server dates
 * are yyyy-MM-dd; anything after the date (a time in logdate) is ignored. Null or unreadable input
 * gives "".
 */

private val utc = TimeZone.getTimeZone("UTC")

private val namaBulan = arrayOf(
    "Januari", "Februari", "Maret", "April", "Mei", "Juni",
    "Juli", "Agustus", "September", "Oktober", "November", "Desember"
)

private val namaHari = arrayOf("Minggu", "Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu")

private fun dateView(millis: Long, withDay: Boolean): String {
    val c = Calendar.getInstance(utc)
    c.timeInMillis = millis
    val date = "${c.get(Calendar.DAY_OF_MONTH)} ${namaBulan[c.get(Calendar.MONTH)]} ${c.get(Calendar.YEAR)}"
    return if (withDay) "${namaHari[c.get(Calendar.DAY_OF_WEEK) - 1]}, $date" else date
}

fun convertDateView(date: Long?): String = if (date == null) "" else dateView(date, false)

/** The server's yyyy-MM-dd form, read and written in UTC. */
private fun dbFormat() = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = utc }

fun stringDateToLong(date: String?): Long? {
    if (date == null) return null
    return try {
        dbFormat().parse(date)?.time
    } catch (e: ParseException) {
        null
    }
}

/** The server's yyyy-MM-dd form of a UTC midnight date, such as a date picker's selection. */
fun convertDateToDb(date: Long): String = dbFormat().format(date)

fun convertDateFromDbToView(date: String?): String = convertDateView(stringDateToLong(date))

fun convertFullDateFromDbToView(date: String?): String {
    val millis = stringDateToLong(date) ?: return ""
    return dateView(millis, true)
}

/**
 * Age from a yyyy-MM-dd birth date to today: "X Tahun Y Bulan", "Y Bulan", or "N Hari" in the
 * first month.
 */
fun String?.getUsia(): String {
    val lahir = stringDateToLong(this) ?: return ""
    val birth = Calendar.getInstance(utc)
    birth.timeInMillis = lahir
    val now = Calendar.getInstance()
    val today = Calendar.getInstance(utc)
    today.clear()
    today.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))

    var bulan = (today.get(Calendar.YEAR) - birth.get(Calendar.YEAR)) * 12 +
            today.get(Calendar.MONTH) - birth.get(Calendar.MONTH)
    if (today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) bulan--

    return when {
        bulan >= 12 -> "${bulan / 12} Tahun ${bulan % 12} Bulan"
        bulan > 0 -> "$bulan Bulan"
        else -> "${(today.timeInMillis - lahir) / 86_400_000L} Hari"
    }
}
