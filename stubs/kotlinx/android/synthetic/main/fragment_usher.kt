// Stand-in for the view accessors that the retired Kotlin Android Extensions plugin generated
// for layout fragment_usher: each property looks its view up by id.
package kotlinx.android.synthetic.main.fragment_usher.view

import android.view.View
import android.widget.TextView
import android.widget.VideoView
import com.fenletor.gobot_cruzr.R
import com.fenletor.gobot_cruzr.scene.extension.DescriptionView

val View.videoView_usher: VideoView get() = findViewById(R.id.videoView_usher)
val View.viewGroup_usher_description: DescriptionView get() = findViewById(R.id.viewGroup_usher_description)
val View.textView_usher_message: TextView get() = findViewById(R.id.textView_usher_message)
