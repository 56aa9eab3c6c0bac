package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

/**
 * Type-safe editor for applying configuration changes as a batch
 *
 * Example:
 * ```kotlin
 * Config(context).edit {
 *     geolocation.desiredAccuracy = DesiredAccuracy.HIGH
 *     geolocation.distanceFilter = 50f
 * }
 * ```
 */
class ConfigEditor(private val editor: Editor) {

    // Sub-configs
    val http = HttpConfigEditor(editor)
    /**
     * Every sub-editor, http included, wraps the same Editor, so all their changes land in the one
     * commit made by Config.edit.
     */
    val geolocation = GeolocationConfigEditor(editor)
    val activity = ActivityConfigEditor(editor)
    val persistence = PersistenceConfigEditor(editor)
    val app = AppConfigEditor(editor)
    val logger = LoggerConfigEditor(editor)
    val authorization = AuthorizationConfigEditor(editor)
}
