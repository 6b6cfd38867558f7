/*
 * Holds one city's weather record: coordinates, condition text, icon, temperatures stored as
 * strings, and when the weather was last checked.
 */
package com.lge.advertisementwidget.model

import java.util.Calendar

/**
 * All fields are mutable, and the generated equals and copy cover every one, including both
 * Calendars; only lastWeatherSchedule may be null.
 */
data class WeatherData(
        var id: Long,
        var city: String,
        var latitude: Double,
        var longitude: Double,
        var main: String,
        var description: String,
        var icon: String,
        var temp: String,
        var tempMax: String,
        var tempMin: String,
        var cityId: String,
        var lastWeatherCheck: Calendar,
        var lastWeatherSchedule: Calendar? /* Last scheduled check on weather */
)
