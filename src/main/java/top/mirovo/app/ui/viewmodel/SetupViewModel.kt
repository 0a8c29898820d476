package top.mirovo.app.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel

/** Setup of a new vault, restore and the owner PIN. */
class SetupViewModel(application: Application) : AndroidViewModel(application) {

    enum class SetupStep { KIT_V2, RESTORE_CLOSED, CREATE_PIN }

    companion object {
        private const val PHASE_PREFS = "pv_setup_phase"
        private const val DRAFT_PREFS = "pv_setup_draft"

        /** Removes only the "phase" key: the same file keeps the vault's live flags. */
        fun clearPhaseMarker(context: Context) {
            context.getSharedPreferences(PHASE_PREFS, Context.MODE_PRIVATE).edit().remove("phase").apply()
        }

        /** Deletes the draft that saveSetupDraft writes. */
        fun clearSetupDraft(context: Context) {
            context.getSharedPreferences(DRAFT_PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        }
    }
}
