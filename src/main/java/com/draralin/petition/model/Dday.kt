/*
 * Holds one dated entry: title, memo, date and time text, a color, and flags for music, vibration
 * and monthly or yearly repeat.
 */
package com.draralin.petition.model

import java.io.Serializable

class Dday(
        val id: Int,
        val title: String,
        val memo: String,
        val date: String,
        val time: String,
        val color: Int,
        val musicType: Boolean,
        val vibrationType: Boolean,
        val monthType: Boolean,
        val yearType: Boolean): Serializable {
}
