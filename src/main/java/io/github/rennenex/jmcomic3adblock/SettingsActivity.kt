package io.github.rennenex.jmcomic3adblock

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Prefs.ensureTargetGrant(this)
        ConfigJobScheduler.schedule(this)
        setContent(content = SettingsAppContent)
    }
}
