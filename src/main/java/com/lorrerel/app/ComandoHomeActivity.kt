package com.lorrerel.app

/**
 * Home screen for a command session (HavokPostLogin, CompleteCadastroActivity, the accepted
 * command invitation and the map's back button open it).
 */
class ComandoHomeActivity : HavokBaseActivity()
