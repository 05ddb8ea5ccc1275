/*
 * Shows a title and subtitle taken from the starting intent, with a back button that finishes the
 * activity.
 */
package com.lorrerel.app

import android.os.Bundle
import android.widget.Button
import android.widget.TextView

class OperatorSimpleActivity : HavokBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operator_simple)

        // Missing extras fall back to placeholder texts, so the screen opens even when started
        // without extras.
        val title = intent.getStringExtra(EXTRA_TITLE) ?: "Titulo"
        val subtitle = intent.getStringExtra(EXTRA_SUBTITLE) ?: "Em breve"
        findViewById<TextView>(R.id.operator_simple_title).text = title
        findViewById<TextView>(R.id.operator_simple_subtitle).text = subtitle
        findViewById<Button>(R.id.operator_simple_back).setOnClickListener { finish() }
    }

    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_SUBTITLE = "subtitle"
    }
}
