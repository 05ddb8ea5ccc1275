package com.lorrerel.app

/**
 * The GM's own profile, opened from GmHomeActivity.
 */
class GmPerfilActivity : HavokBaseActivity()
