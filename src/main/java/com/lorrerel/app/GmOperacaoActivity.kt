package com.lorrerel.app

/**
 * GM operation hub, opened from GmHomeActivity and by the back button of the GM map.
 */
class GmOperacaoActivity : HavokBaseActivity()
