package com.lorrerel.app

/** Result of api/auth/perfil_status_app.php: whether the profile still needs completing. */
internal data class PerfilStatus(val incompleto: Boolean)
