/*
 * Drives the tactical map's own menu buttons and checkboxes from voice commands, for the Havok, GM
 * and staff variants. Both entry points resolve a command to either a layer checkbox or a view id
 * for that variant. They first open whatever bar, submenu or layers panel holds that control, then
 * ask the view helper whether it is usable, or click or set it. Preparation also runs before the
 * availability check, so merely asking whether a command is enabled can click menu buttons and
 * change the screen.
 */
package com.lorrerel.app.voice

import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.lorrerel.app.R

/** Liga [HavokVoiceCommandId] às views reais do mapa tático (Havok / GM / staff). */
object HavokVoiceMapTaticoBinding {

    /**
     * These command sets are used only to choose which submenu must be open before the command's
     * own button is reached.
     */
    private val styleCommands = setOf(
        HavokVoiceCommandId.MAP_STYLE_SATELLITE,
        HavokVoiceCommandId.MAP_STYLE_STREETS,
        HavokVoiceCommandId.MAP_STYLE_DARK,
        HavokVoiceCommandId.MAP_STYLE_MGRS,
    )

    private val viewCommands = setOf(
        HavokVoiceCommandId.CENTER_ON_GAME,
        HavokVoiceCommandId.MAP_VIEW_NORTH_UP,
        HavokVoiceCommandId.MAP_VIEW_3D,
    )

    private val communicateCommands = setOf(
        HavokVoiceCommandId.COMMUNICATE_POSITION,
        HavokVoiceCommandId.COMMUNICATE_LOCATION,
        HavokVoiceCommandId.COMMUNICATE_INJURED,
        HavokVoiceCommandId.COMMUNICATE_ENEMY_CONTACT,
    )

    private val statusCommands = setOf(
        HavokVoiceCommandId.STATUS_ALIVE,
        HavokVoiceCommandId.STATUS_INJURED,
        HavokVoiceCommandId.STATUS_SUPPORT,
    )

    private val locateCommands = setOf(
        HavokVoiceCommandId.LOCATE_OPERATORS,
        HavokVoiceCommandId.LOCATE_MY_POSITION,
        HavokVoiceCommandId.OPEN_QRCOLD,
        HavokVoiceCommandId.OPEN_PROPS_BLE,
    )

    private val quadrantCommands = setOf(
        HavokVoiceCommandId.QUADRANT_FILL_VIEWPORT,
        HavokVoiceCommandId.QUADRANT_DISABLE_GRID,
        HavokVoiceCommandId.QUADRANT_REQUEST_SUPPORT,
    )

    /**
     * Layer commands need the layers panel rather than a submenu.
     */
    private val layerCommands = HavokVoiceLayerCommand.allLayerCommands

    fun isCommandEnabled(
        activity: AppCompatActivity,
        command: HavokVoiceCommandId,
        isGmMap: Boolean,
        isStaffMap: Boolean,
    ): Boolean {
        // Layer commands are settled here and never reach resolveViewId. The availability asked
        // about is that of the layer's checkbox.
        HavokVoiceLayerCommand.resolve(command)?.let { layer ->
            prepareUiForCommand(activity, command)
            return HavokVoiceViewActions.isViewActionAvailable(activity, layer.checkboxId)
        }
        // A command with no view on this map variant is reported as unavailable without touching
        // the UI.
        val viewId = resolveViewId(command, isGmMap, isStaffMap) ?: return false
        prepareUiForCommand(activity, command)
        return HavokVoiceViewActions.isViewActionAvailable(activity, viewId)
    }

    fun execute(
        activity: AppCompatActivity,
        command: HavokVoiceCommandId,
        isGmMap: Boolean,
        isStaffMap: Boolean,
    ): Boolean {
        HavokVoiceLayerCommand.resolve(command)?.let { layer ->
            prepareUiForCommand(activity, command)
            // A null desiredChecked means the command just clicks the checkbox. Otherwise
            // setCheckboxChecked is asked for that explicit state instead of a click.
            return if (layer.desiredChecked == null) {
                HavokVoiceViewActions.performViewClick(activity, layer.checkboxId)
            } else {
                HavokVoiceViewActions.setCheckboxChecked(
                    activity,
                    layer.checkboxId,
                    layer.desiredChecked,
                )
            }
        }
        // The containing menu is made visible first and only then is the target clicked. The click
        // helper's result is returned as-is.
        val viewId = resolveViewId(command, isGmMap, isStaffMap) ?: return false
        prepareUiForCommand(activity, command)
        return HavokVoiceViewActions.performViewClick(activity, viewId)
    }

    /**
     * The when takes the first branch that matches, so each command gets at most one kind of
     * preparation. Commands in none of the branches get no preparation.
     */
    private fun prepareUiForCommand(activity: AppCompatActivity, command: HavokVoiceCommandId) {
        when {
            // Nothing is prepared for the hamburger command. Ensuring the bar here could click the
            // hamburger, and execute would then click it a second time.
            command == HavokVoiceCommandId.OPEN_MAP_MENU -> Unit
            // These toggles are the command's own target, so only the bar is shown here.
            command == HavokVoiceCommandId.OPEN_MAP_STYLE_MENU ||
                command == HavokVoiceCommandId.OPEN_MAP_VIEW_MENU ||
                command == HavokVoiceCommandId.OPEN_COMMUNICATE_MENU ||
                command == HavokVoiceCommandId.OPEN_STATUS_MENU ||
                command == HavokVoiceCommandId.OPEN_LOCATE_MENU ||
                command == HavokVoiceCommandId.OPEN_QUADRANTS ||
                command == HavokVoiceCommandId.TOGGLE_LAYERS -> ensureMapBarVisible(activity)
            // Style commands open the style submenu, passing both its wrapper and the button that
            // toggles it.
            command == HavokVoiceCommandId.OPEN_MAP_STYLE_MENU ||
                command in styleCommands -> ensureSubmenu(
                activity,
                R.id.havok_subwrap_estilo,
                R.id.havok_menu_btn_estilo,
            )
            command == HavokVoiceCommandId.OPEN_MAP_VIEW_MENU ||
                command in viewCommands -> ensureSubmenu(
                activity,
                R.id.havok_subwrap_vista,
                R.id.havok_menu_btn_centrar,
            )
            command == HavokVoiceCommandId.OPEN_COMMUNICATE_MENU ||
                command in communicateCommands -> ensureSubmenu(
                activity,
                R.id.havok_subwrap_comunicar,
                R.id.havok_menu_btn_comunicar,
            )
            command == HavokVoiceCommandId.OPEN_STATUS_MENU ||
                command in statusCommands -> ensureSubmenu(
                activity,
                R.id.havok_subwrap_status,
                R.id.havok_menu_btn_status,
            )
            command == HavokVoiceCommandId.OPEN_LOCATE_MENU ||
                command in locateCommands -> ensureSubmenu(
                activity,
                R.id.havok_subwrap_localizar,
                R.id.havok_menu_btn_localizar,
            )
            command == HavokVoiceCommandId.OPEN_QUADRANTS ||
                command in quadrantCommands -> ensureSubmenu(
                activity,
                R.id.havok_subwrap_quadrantes,
                R.id.havok_menu_btn_quadrantes,
            )
            command == HavokVoiceCommandId.TOGGLE_LAYERS ||
                command in layerCommands -> ensureLayersPanel(activity)
        }
    }

    /**
     * If the bar view is missing, nothing is done. The hamburger is clicked only while the bar is
     * not visible, so an already visible bar is not clicked again.
     */
    private fun ensureMapBarVisible(activity: AppCompatActivity) {
        val bar = activity.findViewById<View>(R.id.havok_map_bar) ?: return
        if (bar.visibility != View.VISIBLE) {
            HavokVoiceViewActions.performViewClick(activity, R.id.havok_btn_menu_hamburger)
        }
    }

    /**
     * The bar is ensured first, then the submenu's toggle button is clicked only while its wrapper
     * is hidden. If the wrapper is absent from the layout, the step ends quietly.
     */
    private fun ensureSubmenu(
        activity: AppCompatActivity,
        subwrapId: Int,
        toggleBtnId: Int,
    ) {
        ensureMapBarVisible(activity)
        val wrap = activity.findViewById<View>(subwrapId) ?: return
        if (wrap.visibility != View.VISIBLE) {
            HavokVoiceViewActions.performViewClick(activity, toggleBtnId)
        }
    }

    /**
     * Follows the same pattern as a submenu, except the layers panel is toggled by the layers menu
     * button.
     */
    private fun ensureLayersPanel(activity: AppCompatActivity) {
        ensureMapBarVisible(activity)
        val panel = activity.findViewById<View>(R.id.havok_layers_panel) ?: return
        if (panel.visibility != View.VISIBLE) {
            HavokVoiceViewActions.performViewClick(activity, R.id.havok_menu_btn_camadas)
        }
    }

    /**
     * Maps a command to the view that is clicked for it. Null means the command has no control on
     * this map variant, which makes both isCommandEnabled and execute return false.
     */
    private fun resolveViewId(
        command: HavokVoiceCommandId,
        isGmMap: Boolean,
        isStaffMap: Boolean,
    ): Int? = when (command) {
        HavokVoiceCommandId.OPEN_MAP_MENU -> R.id.havok_btn_menu_hamburger
        HavokVoiceCommandId.OPEN_MAP_STYLE_MENU -> R.id.havok_menu_btn_estilo
        HavokVoiceCommandId.OPEN_MAP_VIEW_MENU -> R.id.havok_menu_btn_centrar
        HavokVoiceCommandId.OPEN_COMMUNICATE_MENU -> R.id.havok_menu_btn_comunicar
        HavokVoiceCommandId.OPEN_STATUS_MENU -> R.id.havok_menu_btn_status
        HavokVoiceCommandId.OPEN_LOCATE_MENU -> R.id.havok_menu_btn_localizar
        // Operator locate differs by variant. The staff map has none, the GM map uses the locate
        // menu button itself, and the regular map uses a radar button whose id is under the locate
        // submenu.
        HavokVoiceCommandId.LOCATE_OPERATORS -> when {
            isStaffMap -> null
            isGmMap -> R.id.havok_menu_btn_localizar
            else -> R.id.havok_localizar_radar_exercito
        }
        // Own-position locate reverses that: the staff map uses the locate menu button and the GM
        // map has none.
        HavokVoiceCommandId.LOCATE_MY_POSITION -> when {
            isStaffMap -> R.id.havok_menu_btn_localizar
            isGmMap -> null
            else -> R.id.havok_localizar_minha_posicao
        }
        // The QRCOLD and props entries resolve only on the regular map. On GM or staff maps they
        // give null and are reported unavailable.
        HavokVoiceCommandId.OPEN_QRCOLD -> if (isGmMap || isStaffMap) null else R.id.havok_localizar_qrcold
        HavokVoiceCommandId.OPEN_PROPS_BLE -> if (isGmMap || isStaffMap) null else R.id.havok_localizar_props
        HavokVoiceCommandId.CENTER_ON_GAME,
        -> R.id.havok_vista_centrar
        HavokVoiceCommandId.MAP_VIEW_NORTH_UP -> R.id.havok_vista_norte
        HavokVoiceCommandId.MAP_VIEW_3D -> R.id.havok_vista_3d
        HavokVoiceCommandId.OPEN_SEARCH_LOCATION -> R.id.havok_menu_btn_buscar
        // TOGGLE_LAYERS gets only the bar prepared. So this click on the layers menu button is the
        // only click made on the layers control.
        HavokVoiceCommandId.TOGGLE_LAYERS,
        -> R.id.havok_menu_btn_camadas
        HavokVoiceCommandId.MAP_STYLE_SATELLITE -> R.id.havok_estilo_satelite
        HavokVoiceCommandId.MAP_STYLE_STREETS -> R.id.havok_estilo_osm
        HavokVoiceCommandId.MAP_STYLE_DARK -> R.id.havok_estilo_ruas
        HavokVoiceCommandId.MAP_STYLE_MGRS -> R.id.havok_estilo_mgrs
        HavokVoiceCommandId.COMMUNICATE_POSITION -> R.id.havok_comunicar_em_posicao
        HavokVoiceCommandId.COMMUNICATE_LOCATION -> R.id.havok_comunicar_localizacao
        HavokVoiceCommandId.COMMUNICATE_INJURED -> R.id.havok_comunicar_ferido
        HavokVoiceCommandId.COMMUNICATE_ENEMY_CONTACT -> R.id.havok_comunicar_contato
        HavokVoiceCommandId.STATUS_ALIVE -> R.id.havok_status_vivo
        HavokVoiceCommandId.STATUS_INJURED -> R.id.havok_status_ferido
        HavokVoiceCommandId.STATUS_SUPPORT -> R.id.havok_status_suporte
        HavokVoiceCommandId.OPEN_DRONE -> R.id.havok_menu_btn_drone
        HavokVoiceCommandId.OPEN_QUADRANTS -> R.id.havok_menu_btn_quadrantes
        HavokVoiceCommandId.QUADRANT_FILL_VIEWPORT -> R.id.havok_quadrantes_viewport
        HavokVoiceCommandId.QUADRANT_DISABLE_GRID -> R.id.havok_quadrantes_fixo
        HavokVoiceCommandId.QUADRANT_REQUEST_SUPPORT -> R.id.havok_quadrantes_apoio
        HavokVoiceCommandId.PRINT_MAP -> R.id.havok_menu_btn_imprimir
        HavokVoiceCommandId.GO_BACK -> R.id.havok_btn_voltar
        else -> null
    }
}
