/*
 * Holds the shared palette: fixed ARGB constants, plus functions that return one colour when day
 * is true and another otherwise. Views pass their own day flag to get a matching pair.
 */
package com.ralledor.network

object BlockenixStyle {
    const val cyan = 0xFF66D9EF.toInt()
    const val blue = 0xFF4D7CFE.toInt()
    const val violet = 0xFFA99BFF.toInt()
    fun background(day: Boolean) = if (day) 0xFFF2F5FA.toInt() else 0xFF090F1B.toInt()
    fun panel(day: Boolean) = if (day) 0xFFFFFFFF.toInt() else 0xFF121C2C.toInt()
    fun inset(day: Boolean) = if (day) 0xFFEAF0F8.toInt() else 0xFF18263A.toInt()
    fun stroke(day: Boolean) = if (day) 0xFFD9E2F0.toInt() else 0xFF27384F.toInt()
    fun text(day: Boolean) = if (day) 0xFF15253F.toInt() else 0xFFF1F5FC.toInt()
    fun muted(day: Boolean) = if (day) 0xFF60718A.toInt() else 0xFF91A4BE.toInt()
    /**
     * At night the accent is the cyan constant itself.
     */
    fun accent(day: Boolean) = if (day) 0xFF285AD6.toInt() else cyan
}
