/*
 * Inflates the main activity layout without a parent and pairs its root view with the
 * camera-directory button looked up by id, so the activity gets typed access to both.
 */
package de.bribelix.wnfdcimcopy_11.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button

import de.bribelix.wnfdcimcopy_11.R

// Von Hand geschrieben, da hier kein Gradle die View-Bindung erzeugt
class ActivityMainBinding private constructor(val root: View, val bbDirCamera: Button) {

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            val lRoot = inflater.inflate(R.layout.activity_main, null, false)
            return ActivityMainBinding(lRoot, lRoot.findViewById(R.id.bb_DirCamera))
        }
    }
}
