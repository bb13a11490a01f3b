// Stand-in for the view accessors that the retired Kotlin Android Extensions plugin generated
// for layout fragment_main_usher: each property looks its view up by id.
package kotlinx.android.synthetic.main.fragment_main_usher.view

import android.view.View
import android.widget.VideoView
import com.fenletor.gobot_cruzr.R
import com.fenletor.gobot_cruzr.scene.extension.DescriptionView

val View.videoView_usher_main_eye_emotion: VideoView get() = findViewById(R.id.videoView_usher_main_eye_emotion)
val View.viewGroup_usher_main_description: DescriptionView get() = findViewById(R.id.viewGroup_usher_main_description)
